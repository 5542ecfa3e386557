package com.alsara.jchat;

import org.apache.log4j.Logger;

import unnamed.ChatServer;

/**
 * 启动参数，作为第一个参数传入：
 * debug: 日志模式设为 0
 * verbose: 日志模式设为 1
 */
public class LiveHelpServer
{
    static
    {
        Logger logger = Logger.getLogger(LiveHelpServer.class);
    }

    private static ChatServer instance;

    /**
     * Each construction replaces the static instance, so getInstance returns null until main has
     * built a server.
     */
    public LiveHelpServer()
    {
        instance = new ChatServer();
    }

    public static void main(String[] args)
    {
        // Only a lone first argument is examined; any other count or value leaves
        // AppConfig.logMode unchanged.
        if (args.length == 1)
        {
            if (args[0].equals("debug"))
                AppConfig.logMode = 0;
            else if (args[0].equals("verbose"))
                AppConfig.logMode = 1;
        }
        LiveHelpServer server = new LiveHelpServer();
    }

    public static ChatServer getInstance()
    {
        return instance;
    }
}
