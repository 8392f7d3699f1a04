package com.sellania.mobile;

import com.nortano.app.data.local.TransferServer;

import java.io.BufferedOutputStream;
import java.net.Socket;

/** Sender-side hook of the LAN file server (DispatchTask kind 13). */
public final class ShareDevice {
    private ShareDevice() {}

    /**
     * Gets the first chance to answer a /f/ request; true means the response was written here.
     * No sender-side override is defined, so TransferServer.sendFile always serves the entry.
     */
    public static boolean handleSender(Socket socket, BufferedOutputStream out, TransferServer.Entry entry, boolean headOnly) {
        return false;
    }
}
