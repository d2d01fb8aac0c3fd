package m_com.com.demokot.Adapters;

/**
 * Spinner adapter type that the booking screen declares a field of; nothing uses it yet.
 */
public class CustomSpinnerAdapter {
}
