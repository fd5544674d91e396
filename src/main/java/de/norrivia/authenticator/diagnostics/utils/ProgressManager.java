/*
 * Runs a list of Tasks one after another on a background thread and maps their progress onto one
 * ProgressMeter. The bar is split evenly: each of n tasks owns a 1/n slice, and reportSubProcess
 * places a 0..1 fraction inside the current task's slice. setTasks must be called before start so
 * that the step matches the list. cancel only takes effect between tasks. When the loop ends, the
 * meter is closed on the FX thread and the success callback runs unless cancelled, while an
 * exception goes to the failure callback or is rethrown on the worker thread.
 */
package de.norrivia.authenticator.diagnostics.utils;

import de.norrivia.authenticator.diagnostics.MainApp;
import de.norrivia.authenticator.diagnostics.tasks.Task;
import de.norrivia.authenticator.diagnostics.ui.ProgressMeter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressManager {
    

    private static Logger LOGGER = LoggerFactory.getLogger(ProgressManager.class);    
    private List<Task> tasks = new ArrayList<>();
    private final ProgressMeter progressDialog;
    private Runnable successClosure;
    private Consumer<Exception> failureClosure;
    private Thread thread;
    /**
     * Checked before each task starts. A task that is already running is not interrupted.
     */
    private boolean shouldCancel;
    /**
     * Share of the bar per task, e.g. 0.25 for 4 tasks.
     */
    private double progressStep;
    /**
     * Index of the running task, which reportSubProcess reads to find its slice.
     */
    private int currentIndex;

    public double getMax() {
        return tasks.size();
    }
    
    public ProgressManager(ProgressMeter progressDialog) {
        this.progressDialog = progressDialog;
    }


    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
        this.progressStep = 1.0 / getMax();
    }

    public void setSuccessClosure(Runnable successClosure) {
        this.successClosure = successClosure;
    }

    public void setSubStatus(String status) {
        this.progressDialog.setSubStatus(status);
    }

    public void setFailureClosure(Consumer<Exception> failureClosure) {
        this.failureClosure = failureClosure;
    }

    /**
     * Resets the displayed progress and message at once. The running task still finishes before
     * the loop skips the rest.
     */
    public void cancel() {
        shouldCancel = true;
        progressDialog.setProgress(0.0);
        progressDialog.setMessage("Wird abgebrochen...");
    }

    /**
     * In headless mode the call joins the worker and blocks until all tasks are done. Otherwise it
     * returns at once, and the success and failure callbacks run on the worker thread.
     */
    public void start() {
        shouldCancel = false;
        progressDialog.show();
        progressDialog.setMessage("");
        progressDialog.setProgress(0.0);
        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {
                try {
                    LOGGER.debug("Starte alle aktiven Tasks");
                
                    for (int i = 0; i < tasks.size(); i++) {
                        currentIndex = i;
                        if (!shouldCancel) {
                            startCurrentTask();
                        }
                    }
                    // The dialog is closed on the FX thread because it is UI. This also happens
                    // after a cancellation, before the success check.
                    Platform.runLater(() -> progressDialog.close());
                    if(successClosure != null && !shouldCancel) {
                        successClosure.run();            
                    } 
                } catch (Exception e) {
                    if (failureClosure == null) {
                        throw new RuntimeException(e);
                    } else {
                        failureClosure.accept(e);
                    }
                }
            }
        };
        this.thread = new Thread(runnable);
        this.thread.start();
        
        if(MainApp.isHeadlessMode()) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        
    }

    

    /**
     * For example, with 4 tasks, index 2 and subProcess 0.5, the progress is 0.25*2 + 0.25*0.5 =
     * 0.625.
     */
    public void reportSubProcess(double subProcess) {
        double progress = progressStep * currentIndex + progressStep * subProcess;
        progressDialog.setProgress(progress);
    }

    
    /**
     * Reporting 0.0 before the task and 1.0 after it puts the bar at the start and end of the
     * slice, even when the task reports nothing itself.
     */
    private void startCurrentTask() {
        Task task = tasks.get(currentIndex);
        LOGGER.debug("ProgressManager - starte: " + task.getTitle());
        progressDialog.setMessage(task.getTitle());
        reportSubProcess(0.0);
        task.execute(this);
        reportSubProcess(1.0);
        LOGGER.debug("ProgressManager - beendet: " + task.getTitle());
        
    }
    
}
