/*
 * Single-method callback contract, videoCompleted, for a completion notice.
 */
package fic.pt24kitchen.app.interfaces;

public interface VideoPlayerInterface {
    void videoCompleted();

}
