/*
 * Declares callbacks for status codes, progress values, plain messages and failures with codes.
 */
package app.listener;

public interface LoginListener {
public void onStatusCode(int code, String message);
public void onProgress(float progress);
public void onMessage(String message);
public void onFailure(int code, String message); }
