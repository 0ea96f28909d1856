/*
 * Gives Kotlin's random API a java.util.Random per thread, created on that thread's first getImpl
 * call, so threads never share an instance.
 */
package random.base;

import java.util.Random;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;


public final class HolderRandomProvider extends AbstractPlatformRandom {
    private final ThreadLocal<Random> storage = ThreadLocal.withInitial(Random::new);

    @Override
    public Random getImpl() {
        Random random = this.storage.get();
        Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
        return random;
    }
}
