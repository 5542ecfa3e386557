package com.alsara.jchat.metadata;

import unnamed.PacketCodec;
import unnamed.ReplyStatus;

final class ResponseCallbackTask implements Runnable
{
    private final PacketCodec callback;
    private final ReplyStatus loginResult;
    private final Exception error;

    ResponseCallbackTask(final PacketCodec callback, final ReplyStatus loginResult, final Exception error)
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
