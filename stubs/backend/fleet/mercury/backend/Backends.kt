// The backend replacements the start registers for a project root (each file of this folder says what it replaces).
package fleet.mercury.backend

import fleet.api.HostId
import fleet.common.topology.ServiceEntity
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
