/*
 * Serves a line-based text protocol to one client at a time on a listening server socket, until
 * another thread closes that socket. An accepted client can send lines: "getAccount" is answered
 * with the account id of the current user profile from the shared auth manager, "getDeviceName" is
 * answered with the name given at construction, and any other line is logged and ignored. A client
 * ends when it closes its side or when a read fails, and the loop then goes back to accept.
 */
package com.quaroria.jones.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class MDnsSocketListenerRunnable implements Runnable {
    /**
     * Fetched once when the runnable is built, but the profile is looked up on each getAccount, so
     * the reply follows whoever is signed in at that moment.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    private final ServerSocket _socket;
    private final String _deviceName;

    public MDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {
        _socket = socket;
        _deviceName = deviceName;
    }

    @Override
    public void run() {
        // The only way out is to close _socket from another thread. A blocked accept() then
        // throws, the catch below logs it, and this check fails on the next pass.
        while (!_socket.isClosed()) {
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d",
                    _socket.getLocalPort());
            BufferedReader reader = null;
            PrintWriter writer = null;
            try {
                Socket clientSocket = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", clientSocket);

                reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                // Autoflush is on so each println reaches the client at once; without it a client
                // waiting for a reply would block.
                writer = new PrintWriter(clientSocket.getOutputStream(), true);

                // isConnected() stays true after close(), so the closed state has to be checked as well.
                while (clientSocket.isConnected() && !clientSocket.isClosed()) {
                    try {
                        String readLine = reader.readLine();
                        // null means the client closed its end. Closing clientSocket here makes
                        // the inner loop condition fail, so control returns to accept the next
                        // client.
                        if (readLine == null) {
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            clientSocket.close();
                        } else {
                            switch (readLine) {
                                case "getAccount":
                                    String account = _uxAuthManager.getUserProfile().getAdobeID();
                                    DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", account);
                                    writer.println(account);
                                    break;
                                case "getDeviceName":
                                    DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                    writer.println(_deviceName);
                                    break;
                                default:
                                    DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", readLine);
                            }
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                        if (!clientSocket.isClosed()) {
                            clientSocket.close();
                        }
                    }
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    }
                }
                if (writer != null) {
                    writer.close();
                }
            }
        }
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
    }
}
