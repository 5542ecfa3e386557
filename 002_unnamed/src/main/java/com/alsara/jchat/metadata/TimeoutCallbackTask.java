package com.alsara.jchat.metadata;

import unnamed.HttpSession;
import unnamed.ReplyStatus;

final class TimeoutCallbackTask implements Runnable
{
    private final ReplyStatus loginResult;
    private final HttpSession callback;

    TimeoutCallbackTask(final ReplyStatus loginResult, final HttpSession callback)
    {
        this.loginResult = loginResult;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        // Code 10 is what the timeout path reports; the failure paths report 3.
        this.loginResult.setCode(10);
        this.callback.send(this.loginResult);
    }
}
