package com.alsara.jchat.metadata;

import unnamed.HttpSession;
import unnamed.ReplyStatus;

/**
 * Always replies with code 3, overwriting whatever code the ReplyStatus held before.
 */
final class FailureCallbackTask implements Runnable
{
    private final ReplyStatus loginResult;
    private final HttpSession callback;
    private final Exception error;

    FailureCallbackTask(final ReplyStatus loginResult, final HttpSession callback, final Exception error)
    {
        this.loginResult = loginResult;
        this.callback = callback;
        this.error = null;
    }

    @Override
    public final void run()
    {
        // The code is set on the executor thread, just before the reply is sent.
        this.loginResult.setCode(3);
        this.callback.send(this.loginResult);
    }
}
