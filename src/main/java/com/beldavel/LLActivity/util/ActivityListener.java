package com.beldavel.LLActivity.util;

/**
 * The other listener kind that LLActivity.AddHandler takes; not an ILLActivityListener.
 */
public interface ActivityListener {
}
