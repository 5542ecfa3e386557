package com.alsara.jchat.metadata;

import unnamed.HttpSession;
import unnamed.ReplyStatus;

final class ResponseCallbackTask implements Runnable
{
    private final HttpSession callback;
    private final ReplyStatus loginResult;
    private final Exception error;

    ResponseCallbackTask(final HttpSession callback, final ReplyStatus loginResult, final Exception error)
    {
        this.callback = callback;
        this.loginResult = loginResult;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // Sends loginResult unchanged. Its code was set earlier, either by decode or by
        // handleResponse, which sets 3 on errors.
        this.callback.send(this.loginResult);
    }
}
