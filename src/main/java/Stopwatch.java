public final class Stopwatch {

  private long inicio;   //Time the controller started.

  // Start a new stopwatch.
  public final void start() {
    //Start the clock control. We get the time in milliseconds.
    inicio = System.currentTimeMillis();
  }

  //Get the time since we started counting.
  //The time difference is returned in milliseconds.
  public final int elapsed() {
    // The int cast wraps after about 24.8 days. start must run first.
    return (int) (System.currentTimeMillis() - inicio);
  }

  //Waits until the specified number of milliseconds have passed
  //since the stopwatch was started.

  public final void waitFor(long milliseconds) {
    //Calculate the time to wait for the controller is timing.
    long restantes = milliseconds - elapsed();
    //If the time has not passed, the alarm runs.
    if (restantes > 0) {
      try {
        // Sleeps only the remainder; an interruption ends the wait early.
        Thread.sleep(restantes);
      } catch (Exception e) {}
    }
  }

}//End - stopwatch class.
