/*
 * Implements the kdoctor MacosSystem host operations on top of Fleet's file, download and exec
 * services, so checks run against the workspace rooted at root. Environment lookups try
 * envOverride first and then the exec service's environment. execute spawns a process with
 * unbuffered channels for stdout, stderr and control, hands them to AwaitProcessResult, and kills
 * the process if the 60 second limit expires. File methods turn string paths into ProtocolPath
 * using the service's OS and map failed results to null, false or an empty list. URL and zip reads
 * run on Dispatchers.IO and turn any exception into null.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.Checksum
import fleet.api.EnvironmentOpts
import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.OpenMode
import fleet.api.ProcessCommand
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.fileAttributes
import fleet.api.getEnvironment
import fleet.api.readFile
import fleet.api.writeFile
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.mercury.workspace.utils.walk
import fleet.rpc.core.Blob
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.trySendSuspending

import fleet.api.DownloadResult
import fleet.api.SpawnedProcess
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.zip.ZipFile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector
import java.nio.file.FileSystems
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import kotlin.io.encoding.Base64
import kotlin.io.path.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.jetbrains.kotlin.doctor.entity.MacosSystem
import org.jetbrains.kotlin.doctor.entity.ProcessResult
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

class FleetMacosSystem(
    scope: CoroutineScope,
    private val root: FileAddress,
    internal val fsService: FsService,
    private val downloadService: DownloadService,
    private val execService: ExecService,
    private val envOverride: Map<String, String> = emptyMap(),
): MacosSystem(scope) {

    companion object {
        internal val klogger = KLoggers.logger(FleetMacosSystem::class)

        // owner execute bit of the POSIX file mode
        private const val S_IXUSR = 0x00000040
        private fun KLogger.toKdoctorLogger(): KdoctorLogger =
            KLoggerKdoctorLogger(this)
    }

    override val logger: KdoctorLogger = klogger.toKdoctorLogger()

    /**
     * An override replaces the service value for that name, and the whole service environment is
     * fetched on every call that misses the override.
     */
    override suspend fun getEnvVar(name: String): String? = envOverride[name] ?: execService.getEnvironment()[name]

    /**
     * Computed once on first access, so later changes to the environment are not seen.
     */
    override val homeDir: String by lazy { computeHomeDir() }

    override suspend fun which(command: String): String? =
        execService.which(command)?.joinToString()

    override suspend fun execute(command: String, args: Array<String>): ProcessResult = coroutineScope {

        // The text is built at most once: for the info log, or when it is passed to collectResult.
        val cmd by lazy(LazyThreadSafetyMode.NONE) { commandLine(command, args) }
        if (klogger.isInfoEnabled) klogger.info("Execute '$cmd'")

        // Default Channel() is rendezvous, so the process output can only advance while
        // collectResult's collector is receiving.
        val stdoutSink = Channel<Blob>()
        val stderrSink = Channel<Blob>()
        val controlChannel = Channel<ProcessCommand>()

        // A non-empty override is merged into the inherited environment; an empty map inherits it
        // unchanged.
        val process = execService.exec(
            command = command,
            arguments = args.asList(),
            workingDirectory = pwd(),
            environmentOptions = envOverride.takeIf { it.isNotEmpty() }
                ?.let(EnvironmentOpts::Merge) ?: EnvironmentOpts.Inherit,
            control = controlChannel,
            stdout = stdoutSink,
            stderr = stderrSink,
        ).getOrNull() ?: return@coroutineScope ProcessResult.error

        val processResult = try {
            // The 60 000 ms limit wraps the collectResult call, and the Deferred it returns is
            // awaited after withTimeout.
            withTimeout(60_000) { collectResult(process, controlChannel, stdoutSink, stderrSink, cmd) }.await()
        } catch (e: TimeoutCancellationException) {
            klogger.warn { "Timeout while running $cmd due to ${e.localizedMessage}"}
            // On timeout, Kill is sent to stop the process, and 124 is reported as the exit code
            // with the text <Timeout>.
            controlChannel.trySendSuspending(ProcessCommand.Kill)
            ProcessResult(124, null, "<Timeout>")
        }
        // Any non-zero code is logged, including the 124 timeout code.
        if (processResult.code != 0) {
            if (klogger.isErrorEnabled) klogger.error("Error code '$cmd' = ${processResult.code}")
        }
        processResult
    }

    /**
     * Only the owner execute bit is checked: mode 0o755 (0x1ED) gives 0x1ED and 0x40 = 0x40, so
     * true; mode 0o644 (0x1A4) gives 0, so false. A failed lookup or missing POSIX mode also gives
     * false.
     */
    override suspend fun isExecutable(path: String): Boolean {
        val executable = fsService.fileAttributes(ProtocolPath.of(path, fsService.os))
            .map { // those are posix dependent attributes...
                val mode = it.nativeAttributes.posixFilePermissions
                if (mode != null) (mode.toInt() and S_IXUSR) != 0 else false
            }
        return executable.getOrNull() ?: false
    }

    /**
     * URL.readText blocks, so it runs on the IO dispatcher.
     */
    override suspend fun retrieveUrl(url: String): String? = withContext(Dispatchers.IO) {
        retrieveUrlBody(url)
    }

    override suspend fun downloadUrl(url: String, targetPath: String) {
        // The download is not checksum-validated; the collector writes what it receives to
        // targetPath.
        downloadService.download(url, Checksum.NotValidated, true).collect(downloadCollector(this, targetPath, url))
    }

    /**
     * Used as the working directory for every execute call.
     */
    override suspend fun pwd(): String = root.path.joinToString()

    override suspend fun parseCert(certString: String): Map<String, String> {
        val certificateFactory = CertificateFactory.getInstance("X.509")

        // PEM markers and all whitespace are removed so only the Base64 body is left; invalid
        // Base64 or certificate data throws.
        val cleanCert = certString.replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .replace("\\s+".toRegex(), "")

        val decodedCert: ByteArray =  Base64.Default.decode(cleanCert)

        val cert = certificateFactory.generateCertificate(ByteArrayInputStream(decodedCert)) as X509Certificate
        val subjectDN = cert.subjectX500Principal.name

        // Map each RDN of the subject DN to its value
        return subjectDN.split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
    }

    override suspend fun findAppsPathsInDirectory(prefix: String, directory: String, recursively: Boolean): List<String> {
        val sourceDir = ProtocolPath.of(directory, fsService.os)
        // Recursive searches go at most 10 levels deep, otherwise only direct children are
        // visited.
        return fsService.walk(sourceDir, if (recursively) 10 else 1).mapNotNull { entry ->
            val entryPath = entry.first
            // Keeps directories whose last segment contains the prefix, ignoring case, so prefix
            // "xcode" matches "Xcode.app".
            if (entry.second == FileType.Directory && entryPath.lastOrNull()?.contains(prefix, ignoreCase = true) == true) {
                entryPath.joinToString()
            } else {
                null
            }
        }.toList()
    }

    override suspend fun fileExists(path: String): Boolean = fsService.exists(ProtocolPath.of(path, fsService.os))

    /**
     * A failed read gives null; the bytes are decoded as UTF-8.
     */
    override suspend fun readFile(path: String): String? = fsService.readFile(ProtocolPath.of(path, fsService.os)).getOrNull()?.decodeToString()

    override suspend fun writeTempFile(content: String): String {
        // Each call creates a new temporary directory, so the fixed name tmp does not collide with
        // an earlier file.
        val path = fsService.createTempDir().child("tmp")
        klogger.debug { "writeTempFile" }
        fsService.writeFile(path, content.toByteArray(), mode = OpenMode.New)
        val tempFile = path.joinToString()
        klogger.debug { "tempFile = $tempFile" }
        return tempFile
    }

    /**
     * ZipFile reads block, so they run on the IO dispatcher.
     */
    override suspend fun readArchivedFile(pathToArchive: String, pathToFile: String): String? = withContext(Dispatchers.IO) {
        readArchivedFileBody(pathToArchive, pathToFile)
    }

    override suspend fun createTempDir(): String = fsService.createTempDir().joinToString()

    override suspend fun find(path: String, nameFilter: String): List<String> {
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$nameFilter")
        return fsService.walk(ProtocolPath.of(path, fsService.os)).mapNotNull {
            val segments = it.first.toList()
            // The glob is matched against the final segment only, with any trailing slash removed,
            // so "*.plist" matches ".../Info.plist".
            val filename = segments.last().trimEnd('/')
            if (matcher.matches(Path(filename))) segments.joinToString("/") else null
        }.toList()
    }

    override suspend fun list(path: String): List<String>? {
        // Returns names only, not full paths, and null if listing fails.
        return fsService.listDirectory(ProtocolPath.of(path, fsService.os), false).getOrNull()?.map { it.name }
    }

    override suspend fun rm(path: String): Boolean {
        return fsService.delete(ProtocolPath.of(path, fsService.os), false).isSuccess
    }

    override suspend fun mv(from: String, to: String): Boolean {
        // Reports only whether the move succeeded; the destination is opened with OpenMode.New.
        return fsService.moveFile(ProtocolPath.of(from, fsService.os), ProtocolPath.of(to, fsService.os), OpenMode.New).isSuccess
    }


    private fun commandLine(command: String, args: Array<String>): String = ExecCommandText(command, args)()

    /**
     * Falls back from the override to the service environment, then to the JVM's user.home
     * property.
     */
    private fun computeHomeDir(): String = envOverride["HOME"] ?: execService.getEnvironment()["HOME"] ?: System.getProperty("user.home")

    private suspend fun CoroutineScope.collectResult(
        process: SpawnedProcess,
        control: Channel<ProcessCommand>,
        stdout: Channel<Blob>,
        stderr: Channel<Blob>,
        cmd: String,
    ): Deferred<ProcessResult> = AwaitProcessResult(process, control, stdout, stderr, lazyOf(cmd)).invoke(this)

    /**
     * Any failure, including a malformed URL or an I/O error, gives null.
     */
    private fun retrieveUrlBody(url: String): String? = runCatching { URL(url).readText() }.getOrNull()

    private fun readArchivedFileBody(pathToArchive: String, pathToFile: String): String? = runCatching {
        // A missing entry gives null, and so does any exception from opening or reading the
        // archive; content is decoded as UTF-8.
        ZipFile(pathToArchive).use { zip -> zip.getEntry(pathToFile)?.let { zip.getInputStream(it).readBytes().decodeToString() } }
    }.getOrNull()

    private fun downloadCollector(system: FleetMacosSystem, targetPath: String, url: String): FlowCollector<DownloadResult> =
        DownloadUrlCollector<Unit>(system, targetPath, url)
}
