/*
 * Keeps a username in upper case and a password encrypted with AES under a key generated on each
 * set, along with the time it was stored. getPassword decrypts with that same key field, so the
 * key and the ciphertext are stored together in the object.
 */
package com.next.vula;

import java.io.Serializable;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class UserCreds implements Serializable {

    //UserName
    private String userName;

    //Password (encrypted)
    private byte[] encryptedPassword;

    //Secret Key for Password
    private SecretKey secretKey;

    //Date the password was stored
    private Date credsStoredAt;

    public UserCreds() {
        this.userName = null;
        this.encryptedPassword = null;
    }

    /**
     * A null argument leaves its field unset, and such an object then fails isValid.
     */
    public UserCreds(String userName, String password) {
        if (userName != null) {
            this.userName = userName.toUpperCase();
        }
        if (password != null) {
            setPassword(password);
        }
    }

    public boolean isValid(){
        // Valid means a non-empty username and a non-empty ciphertext.
        return userName != null && encryptedPassword != null && userName.length() != 0 && encryptedPassword.length != 0;
    }

    public void setUserName(String userName) {
        // userName must not be null here, since it is upper-cased.
        this.userName = userName.toUpperCase();
    }

    public void setPassword(String password) {
        try {
            // Every call makes a new key and re-encrypts. Any exception is swallowed, and then
            // credsStoredAt is not updated. getBytes here and new String in getPassword both use
            // the platform default charset.
            secretKey = KeyGenerator.getInstance("AES").generateKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            this.encryptedPassword = cipher.doFinal(password.getBytes());
            credsStoredAt = new Date();
        } catch (Exception e) {
        }
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(encryptedPassword));
        } catch (Exception e) {
            // Decryption fails, for example, when no password was ever set and secretKey is null;
            // the caller then gets null instead of an exception.
            return null;
        }
    }

    public String getPasswordRaw() {
        // Returns the ciphertext bytes read as text, not the plaintext, and throws if no password
        // has been set.
        return new String(this.encryptedPassword);
    }
}
