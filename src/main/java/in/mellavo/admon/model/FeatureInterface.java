/*
 * Declares one feature's lifecycle: suspend-style initialize and updateEligibility, with
 * loadRuntime as a plain synchronous call returning a boolean.
 */
package in.mellavo.admon.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface FeatureInterface {

    @Nullable
    Object initialize(@NotNull Continuation<? super Unit> continuation);

    boolean loadRuntime();

    @Nullable
    Object updateEligibility(@NotNull Continuation<? super Unit> continuation);

}
