/*
 * Abstract int source whose shared default instance draws from Kotlin's Random.Default. Companion
 * is itself a ValueSource that forwards each call to that instance, so companion.getValue() and
 * getInstance().getValue() use the same generator.
 */
package random.base;

import java.io.Serializable;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;


public abstract class ValueSource {
    public static final Companion companion = new Companion(null);
    private static final ValueSource instance = new ValueSource() {
        @Override
        public int getValue() {
            return Random.Default.nextInt();
        }
    };

    public static final ValueSource getInstance() {
        return instance;
    }

    public abstract int getValue();

    public static final class Companion extends ValueSource implements Serializable {
        @Override // random.base.ValueSource
        public int getValue() {
            return ValueSource.getInstance().getValue();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
