/*
 * Event that carries the confirmed server host through EventBus.
 */
package com.ixletia.ordergoods.event;

public class ServerConfirm {
    public String server;

    public ServerConfirm(String server) {
        this.server = server;
    }
}
