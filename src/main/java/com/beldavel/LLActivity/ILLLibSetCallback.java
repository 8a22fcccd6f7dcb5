package com.beldavel.LLActivity;

/**
 * The callback that the game hands in. The game implements it; BeldaVelCallbackProxy forwards
 * popup button clicks to OnCallback() and visibility changes to OnCallback(boolean).
 */
public interface ILLLibSetCallback {
    void OnCallback();

    void OnCallback(boolean value);
}
