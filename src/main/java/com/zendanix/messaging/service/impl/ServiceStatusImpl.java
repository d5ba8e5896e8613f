/*
 * Holds a mutable status snapshot for a service: sender and receiver pool sizes (minimum, active,
 * maximum), an availability flag and a list of per-connection statuses. Values are filled in
 * through setters and rendered as one line by toString; until set, the sizes are zero, the flag is
 * false and the list is null.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.status.ConnectionStatus;
import com.zendanix.messaging.service.status.ServiceStatus;

import java.util.Iterator;
import java.util.List;

public class ServiceStatusImpl implements ServiceStatus{
    
    /**
     * The list is stored by reference, so later changes to the caller's list show through. A null
     * list means no connection details, and toString then leaves them out.
     */
    private List<ConnectionStatus> connectionStatus;
    
    /**
     * Plain ints with no range checks between the minimum, active and maximum values.
     */
    private int senderMinPoolSize;
    private int senderActivePoolSize;
    private int senderMaxPoolSize;
    private int receiverMinPoolSize;
    private int receiverActivePoolSize;
    private int receiverMaxPoolSize;
    private boolean isAvailable;
    
    public int getSenderMinPoolSize() {
        return senderMinPoolSize;
    }
    public void setSenderMinPoolSize(int senderMinPoolSize) {
        this.senderMinPoolSize = senderMinPoolSize;
    }
    public int getSenderActivePoolSize() {
        return senderActivePoolSize;
    }
    public void setSenderActivePoolSize(int senderActivePoolSize) {
        this.senderActivePoolSize = senderActivePoolSize;
    }
    public int getSenderMaxPoolSize() {
        return senderMaxPoolSize;
    }
    public void setSenderMaxPoolSize(int senderMaxPoolSize) {
        this.senderMaxPoolSize = senderMaxPoolSize;
    }
    public int getReceiverMinPoolSize() {
        return receiverMinPoolSize;
    }
    public void setReceiverMinPoolSize(int receiverMinPoolSize) {
        this.receiverMinPoolSize = receiverMinPoolSize;
    }
    public int getReceiverActivePoolSize() {
        return receiverActivePoolSize;
    }
    public void setReceiverActivePoolSize(int receiverActivePoolSize) {
        this.receiverActivePoolSize = receiverActivePoolSize;
    }
    public int getReceiverMaxPoolSize() {
        return receiverMaxPoolSize;
    }
    public void setReceiverMaxPoolSize(int receiverMaxPoolSize) {
        this.receiverMaxPoolSize = receiverMaxPoolSize;
    }
    public boolean isAvailable() {
        return isAvailable;
    }
    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public List<ConnectionStatus> getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(List<ConnectionStatus> connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @Override
    public String toString() {
        // Writes the seven scalar fields as comma-separated name=value pairs, then appends each
        // connection status after a semicolon. With two statuses the text ends like
        // isAvailable=true;<first>;<second>; with a null list it stops after isAvailable.
        StringBuilder str = new StringBuilder();
        str.append("senderMinPoolSize=").append(senderMinPoolSize);
        str.append(",senderActivePoolSize=").append(senderActivePoolSize);
        str.append(",senderMaxPoolSize=").append(senderMaxPoolSize);
        str.append(",receiverMinPoolSize=").append(receiverMinPoolSize);
        str.append(",receiverActivePoolSize=").append(receiverActivePoolSize);
        str.append(",receiverMaxPoolSize=").append(receiverMaxPoolSize);
        str.append(",isAvailable=").append(isAvailable);
        if (connectionStatus != null) {
            for (Iterator<ConnectionStatus> it = connectionStatus.iterator(); it.hasNext();) {
                str.append(";").append(it.next());
            }
        }
        return str.toString();
    }
}
