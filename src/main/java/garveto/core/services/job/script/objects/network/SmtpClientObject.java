/*
 * Lets a script configure an SMTP connection and send an email through Apache Commons Email. The
 * setters validate their argument, store it in a field and return getConvertedObject(), so script
 * calls can be chained. send reads those fields to build a new HtmlEmail on every call, so
 * settings changed between sends take effect on the next one. Until a setter changes them, the
 * defaults are an empty hostname, port 25, no SSL and empty credentials. Every EmailException is
 * rethrown as a RuntimeException.
 */
package garveto.core.services.job.script.objects.network;

import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtil;

import io.jsync.json.JsonArray;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class SmtpClientObject extends ScriptObject {

    private String hostname = "";
    private int port = 25;
    private boolean useSSL = false;
    private String username = "";
    private String password = "";

    public SmtpClientObject() {
    }

    public Object setUsername(String username) {
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("setUsername requires a valid string as the first parameter.");
        }
        this.username = username;
        return getConvertedObject();
    }

    public Object setPassword(String password) {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("setPassword requires a valid string as the first parameter.");
        }
        this.password = password;
        return getConvertedObject();
    }

    public Object setHostname(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            throw new IllegalArgumentException("setHostname requires a valid string as the first parameter.");
        }
        this.hostname = hostname;
        return getConvertedObject();
    }

    public Object setPort(Number port) {
        // intValue truncates before the check, so 0.5 becomes 0 and is rejected; there is no upper
        // bound check, so 70000 is accepted.
        if (port == null || port.intValue() <= 0) {
            throw new IllegalArgumentException("setPort requires a valid number as the first parameter.");
        }
        this.port = port.intValue();
        return getConvertedObject();
    }

    public Object useSSL(Boolean useSSL) {
        if (useSSL == null) {
            throw new IllegalArgumentException("setPort requires a valid boolean as the first parameter.");
        }
        this.useSSL = useSSL;
        return getConvertedObject();
    }

    /**
     * The sender, a non-empty recipient array, the subject and the plain text body are required,
     * while htmlMessage is optional.
     */
    public Object send(String from, JsonArray to, String subject, String message, String htmlMessage) {
        if (from == null || from.isEmpty()) {
            throw new IllegalArgumentException("send requires a valid string as the first parameter.");
        }
        if (to == null || to.size() == 0) {
            throw new IllegalArgumentException("send requires a valid string array as the second parameter.");
        }
        if (subject == null || subject.isEmpty()) {
            throw new IllegalArgumentException("send requires a valid string as the third parameter.");
        }
        if (message == null || message.isEmpty()) {
            throw new IllegalArgumentException("send requires a valid string as the fourth parameter.");
        }

        HtmlEmail email = new HtmlEmail();
        // The hostname goes through ScriptUtil.checkHost before any connection setting is applied
        // to the email.
        ScriptUtil.checkHost(hostname);
        email.setHostName(hostname);
        email.setSmtpPort(port);
        email.setSSLOnConnect(useSSL);
        // Authentication is set on every send, including when username and password are still
        // empty.
        email.setAuthentication(username, password);

        try {
            email.setFrom(from.trim());
            email.setSubject(subject.trim());

            // When HTML is given, Commons Email sends it together with the plain text from
            // setTextMsg as the alternative part.
            if (htmlMessage != null) {
                try {
                    email.setHtmlMsg(htmlMessage);
                } catch (EmailException e) {
                    throw new RuntimeException(e);
                }
            }
            email.setTextMsg(message);

            // Recipients are trimmed, and entries that are not strings are skipped; if no entry is
            // a string, the email has no recipient and the send fails with an EmailException.
            for (Object o : to) {
                if (o instanceof String) {
                    email.addTo(((String) o).trim());
                }
            }

            email.send();
        } catch (EmailException e) {
            throw new RuntimeException(e);
        }

        return getConvertedObject();
    }

    @Override
    public String toString() {
        return "[object SmtpClient]";
    }

    @Override
    protected void cleanup() {
    }
}
