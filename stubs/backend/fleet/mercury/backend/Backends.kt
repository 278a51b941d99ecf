// The backend replacements the start registers for a project root (each file of this folder says what it replaces).
package fleet.mercury.backend

import fleet.api.HostId
import fleet.common.topology.ServiceEntity
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

fun backendServices(hostId: HostId, projectDir: Path): List<ServiceEntity> = listOf(
  MercuryAndroidDevicesBackend(hostId),
  MercuryLogcatBackend(hostId),
  AndroidBackend(hostId, projectDir),
  PreviewBackend(hostId, projectDir),
  ResourcesBackend(projectDir),
  XcodeFinderBackend(hostId),
  XcodeProjectModelBackend(projectDir),
  XcodeManipulatorBackend(),
  SimulatorsBackend(hostId),
  RunBackend(hostId, projectDir),
  RunDestinationBackend(hostId),
  KdoctorBackend(),
)

/** The paths under [dir] that [keep] takes, in order; the walk runs again when a file is deleted while it runs. */
internal fun pathsUnder(dir: Path, keep: (Path) -> Boolean): List<Path> {
  while (true) try {
    return Files.walk(dir).use { all -> all.filter(keep).sorted().toList() }
  }
  catch (e: UncheckedIOException) {
    if (e.cause !is NoSuchFileException) throw e
  }
}
