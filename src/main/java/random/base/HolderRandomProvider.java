package random.base;

import java.util.Random;
import kotlin.jvm.internal.Intrinsics;


/**
 * Each provider instance owns its own storage.
 */
public final class HolderRandomProvider extends RandomProvider {
    private final RandomStorage storage = new RandomStorage();

    /**
     * Whatever the storage returns is cast to Random, so it must hold a Random instance or the
     * cast throws ClassCastException.
     */
    @Override
    public Random getRandom() {
        Object obj = this.storage.get();
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
