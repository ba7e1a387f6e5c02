/*
 * Sends the renderer the command that sendInitialEvent uses, but with the value 1 instead of 0.
 */
package com.pridaza.bestiary;

final class SendEventRunnable implements Runnable {
    final AnimationController animationController;
    private final int value;

    SendEventRunnable(final AnimationController controller) {
        this.animationController = controller;
        this.value = 1;
    }

    @Override
    public final void run() {
    	animationController.renderer.sendCommand(101.0f, this.value);
    }
}
