package usagemonitor.desktop.ui.look;

/**
 * A component that draws its own state. A page rebuilt with fresh numbers can
 * hand that state to the one on screen, so the shown page is kept in place.
 */
public interface Drawn {

    /** Copies the drawn state from {@code live}, a freshly built twin of this component. */
    void take(Drawn live);

    /** Whether its accessible name follows from what it draws, so a changed name need not match. */
    default boolean saysWhatItDraws() {
        return false;
    }
}
