// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.internal.util.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class SettableFuture<T> extends CompletableFuture<T> implements ListenableFuture<T> {

    public boolean set(T value) {
        return complete(value);
    }

    public boolean setException(Throwable t) {
        return completeExceptionally(t);
    }

    @Override
    public void addListener(Listener<T> listener) {
        whenComplete((v, t) -> {
            if (t == null) {
                listener.onSuccess(v);
            } else {
                listener.onFailure(new ExecutionException(t));
            }
        });
    }
}
