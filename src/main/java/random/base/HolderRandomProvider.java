package random.base;

import java.util.Random;

import y2.f_2;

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
        f_2.c(obj, "implStorage.get()");
        return (Random) obj;
    }
}
