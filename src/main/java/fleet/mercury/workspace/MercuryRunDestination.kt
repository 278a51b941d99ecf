/*
 * Registers one provider and one installer for every Mercury run destination type, so listing and
 * installing destinations of all those types goes through the same two objects.
 */
package fleet.mercury.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.mercury.protocol.MercuryRunDestination
import fleet.plugins.runDestination.workspace.api.runDestinationInstaller
import fleet.plugins.runDestination.workspace.api.runDestinationProvider

fun ContributionScope.runDestinations() {
  val provider = MercuryRunDestinationProvider()
  val installer = MercuryRunDestinationInstaller()
  MercuryRunDestination.TYPES.forEach { type ->
    runDestinationProvider(type, provider)
    runDestinationInstaller(type, installer)
  }
}
