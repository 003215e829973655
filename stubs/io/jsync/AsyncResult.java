// Stand-in for io.jsync's AsyncResult (the io.jsync library is served by no registry here).
package io.jsync;

public interface AsyncResult<T> {
    T result();

    Throwable cause();

    boolean succeeded();

    boolean failed();
}
