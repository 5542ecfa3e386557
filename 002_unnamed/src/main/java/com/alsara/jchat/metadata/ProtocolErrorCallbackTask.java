package com.alsara.jchat.metadata;

import unnamed.HttpSession;
import unnamed.ReplyStatus;

final class ProtocolErrorCallbackTask implements Runnable
{
    private final HttpSession callback;
    private final ReplyStatus loginResult;
    private final Exception error;

    ProtocolErrorCallbackTask(final HttpSession callback, final ReplyStatus loginResult, final Exception error)
    {
        this.callback = callback;
        this.loginResult = loginResult;
        this.error = null;
    }

    @Override
    public final void run()
    {
        // Sets no code itself; fatalProtocolException sets 3 before it submits this task.
        this.callback.send(this.loginResult);
    }
}
