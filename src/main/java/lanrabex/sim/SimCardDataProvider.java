package lanrabex.sim;

/**
 * Интерфейс для поставщика информации о сим-картах
 *
 */
public interface SimCardDataProvider {
  /**
   * The returned SimCardData caches each derived string after its first read.
   */
  SimCardData getSimCardData();
}
