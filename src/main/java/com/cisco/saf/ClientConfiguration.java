/*
 * Holds the forwarder address, credentials and label for one Client, and serves as the key in
 * Client's registry of instances. The constructor also derives a digest of the user name and
 * password and wraps it as an HmacSHA1 key. equals compares all five settings, while hashCode uses
 * only four of them.
 */
package com.cisco.saf;

import com.cisco.saf.Message.Message;

import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used to capture the configuration.
 */
public class ClientConfiguration {

    public String forwarder;
    public int forwarderPort;
    public String userName;
    public String password;
    /**
     * 16 bytes long whether the digest succeeds or fails.
     */
    public byte[] md5Key;
    /**
     * Stays null when the digest fails.
     */
    public SecretKeySpec signingKey;
    public String clientLabel;

    // The constructor calculates MD5(Username+":SAF:"+Password) as the
    // Signing Key
    public ClientConfiguration(String forwarder, int forwarderPort,
            String userName, String password, String clientLabel) {
        this.forwarder = forwarder;
        this.forwarderPort = forwarderPort;
        this.userName = userName;
        this.password = password;
        this.clientLabel = clientLabel;
        // For example, user foo with password bar gives foo:SAF:bar. getBytes uses the platform
        // default charset, so credentials with non-ASCII characters can give different keys on
        // different platforms.
        String key = userName + ":SAF:" + password;
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5Key = md5.digest(key.getBytes());
            signingKey = new SecretKeySpec(md5Key, "HmacSHA1");
        } catch (Exception e) {
            Logger.getLogger(Message.class.getName()).log(Level.SEVERE, "Can't find MD5 runtime routine.", e);
            // signingKey is not set on this path.
            md5Key = new byte[16]; // MD5_LEN = 16
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClientConfiguration) {
            ClientConfiguration that = (ClientConfiguration) obj;
            // Client's map depends on this: the same five values always return the same Client.
            if (this.forwarder.equals(that.forwarder)
                    && this.forwarderPort == that.forwarderPort
                    && this.userName.equals(that.userName)
                    && this.password.equals(that.password)
                    && this.clientLabel.equals(that.clientLabel)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // clientLabel is not hashed, so configurations that differ only by label share a hash but
        // still compare unequal, which keeps this consistent with equals.
        int hash = 5;
        hash = 41 * hash + (this.forwarder != null ? this.forwarder.hashCode() : 0);
        hash = 41 * hash + this.forwarderPort;
        hash = 41 * hash + (this.userName != null ? this.userName.hashCode() : 0);
        hash = 41 * hash + (this.password != null ? this.password.hashCode() : 0);
        return hash;
    }

    // Printing the configuration
    @Override
    public String toString() {
        // The password is always printed masked, so logging a configuration does not expose it.
        return "SAF Clinet Configuration"
            + "\n\tForwarder:{" + forwarder + "}"
                + "\n\tForwarder Port:" + forwarderPort + ""
                + "\n\tUser Name:{" + userName + "}"
                + "\n\tPassword:{****}"
                + "\n\tLabel:{" + clientLabel + "}";
    }
}
