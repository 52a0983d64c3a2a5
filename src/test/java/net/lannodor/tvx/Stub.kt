package net.lannodor.tvx

import java.io.File
import java.io.IOException
import java.net.Socket

import org.json.JSONObject

/** A stubs/ kiszolgáló a teszteknek: saját JVM-ben fut (a Robolectric Conscryptje mellett a JDK TLS-szervere nem megy). */
object Stub {
    private var fut = false

    /** Egyszer indítja tesztfuttatásonként; ha a 443-as port már válaszol, azt használja. */
    @Synchronized fun indit() {
        if (fut) return
        if (!el()) {
            val dir = System.getProperty("tvx.stub.dir", "stubs")
            val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
                "-Dtvx.stub.keystore=" + System.getProperty("tvx.stub.keystore", "target/tvx-stub.jks"), "-Dtvx.stub.dir=$dir",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file", "$dir/hosts"), "net.lannodor.tvx.stub.PortalKt")
                .redirectErrorStream(true).redirectOutput(File("target/tvx-stub.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val veg = System.currentTimeMillis() + 30_000
            while (!el()) {
                check(p.isAlive && System.currentTimeMillis() < veg) { "A stub nem indult el (target/tvx-stub.log)." }
                Thread.sleep(100)
            }
        }
        fut = true
    }

    private fun el() = try { Socket("127.0.0.1", 443).close(); true } catch (_: IOException) { false }

    /** Operátor-parancs a stubnak (aktival, eszkoz, uzenet, verzio, kapu, portal, naplo); a válaszát adja. */
    fun parancs(ut: String, torzs: JSONObject = JSONObject()) = JSONObject(net.lannodor.tvx.stub.parancs(ut, torzs.toString()))
}
