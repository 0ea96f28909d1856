package random.base;

import java.util.Random;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;


/**
 * Each provider instance owns its own storage.
 */
public final class HolderRandomProvider extends AbstractPlatformRandom {
    private final ThreadLocal<Random> storage = ThreadLocal.withInitial(Random::new);

    /**
     * Whatever the storage returns is cast to Random, so it must hold a Random instance or the
     * cast throws ClassCastException.
     */
    @Override
    public Random getImpl() {
        Object obj = this.storage.get();
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
