// Stand-in for io.jsync's Handler (the io.jsync library is served by no registry here).
package io.jsync;

public interface Handler<E> {
    void handle(E event);
}
