/*
 * Runnable that dismisses speech recognition on the GarleVioView it was built with, when run.
 */
package app.garlevio.ui;

class DismissTask implements Runnable {
    
    final GarleVioView garleVioView;
    
    DismissTask(GarleVioView garleVioView) {
        this.garleVioView = garleVioView;
    }
    
    @Override
    public void run() {
        garleVioView.dismissSpeechRecognition();
    }
}
