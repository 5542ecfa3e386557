package com.alsara.jchat.metadata;

/**
 * One transcript message; the date and the time are returned as separate strings.
 */
public interface TranscriptContent
{
    public String getFrom();

    public String getMessage();

    public String getHumanReadableMessage();

    public String getTo();

    public String getDate();

    public String getTime();

    public int getType();
}
