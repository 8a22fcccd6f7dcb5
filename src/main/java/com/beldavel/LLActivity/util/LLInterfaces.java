package com.beldavel.LLActivity.util;

public class LLInterfaces {
    /**
     * A listener kept by LLActivity.AddHandler and RemoveHandler.
     */
    public interface ILLActivityListener {
    }
}
