/*
 * Stateless Dagger factory that returns a new channel config on every get call.
 */
package lanrabex.permissions;

import dagger.internal.Factory;

/** Конфигурация каналов нотификации */
public final class LanrabexChannelConfigFactory implements Factory<LanrabexChannelConfig> {

  @Override
  public LanrabexChannelConfig get() {
    return new LanrabexChannelConfig();
  }

  /**
   * Holder idiom: the shared factory is created on first use of the holder class.
   */
  public static final class InstanceHolder {
    public static final LanrabexChannelConfigFactory INSTANCE = new LanrabexChannelConfigFactory();
  }
}
