/*
 * Queues toast messages in order; each trigger posts the oldest as a ShowToastEvent and then
 * removes it from the queue.
 */
package com.syvitra;

import com.obvara.ShowToastEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ToastManager {
    private static final ToastManager ourInstance = new ToastManager();

    public static ToastManager getInstance() {
        return ourInstance;
    }

    //VARIABLES & METHODS--------------------------------------

    private ArrayList<String> toastQueue;

    private ToastManager() {
        toastQueue = new ArrayList<>();
    }

    public void addToast(String message) {
        toastQueue.add(message);
    }

    public void popToast() {
        if (toastQueue.isEmpty()) {
            return;
        }
        toastQueue.remove(0);
    }

    /**
     * Does nothing on an empty queue, and shows one message per call.
     */
    public void triggerToast() {
        if (toastQueue.isEmpty()) {
            return;
        }
        EventBus.getDefault().post(new ShowToastEvent(toastQueue.get(0)));
        popToast();
    }

    /**
     * Returns the live list, so edits made by the caller change the queue.
     */
    public ArrayList<String> getToastQueue() {
        return toastQueue;
    }
}
