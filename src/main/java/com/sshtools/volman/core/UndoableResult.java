/*
 * Pairs an operation's result with an undo action. defaultResult gives a null value and an undo
 * that does nothing.
 */
package com.sshtools.volman.core;

import java.io.IOException;

public interface UndoableResult<R> {
    R getValue();

    void undo() throws IOException;

    static <R> UndoableResult<R> defaultResult() {
        return new UndoableResult<>() {
            @Override
            public R getValue() {
                return null;
            }

            @Override
            public void undo() throws IOException {
            }

        };
    }
}
