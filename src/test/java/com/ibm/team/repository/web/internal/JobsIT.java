/*
 * Runs the provisioning jobs end to end against a real OSGi framework and real HTTP requests.
 * startFramework writes two update sites, a context profile and a log4j configuration under a
 * temporary folder, then boots the framework on a free local port, installs and starts the listed
 * bundles, and blocks until provisioning has finished. Each test sends GET requests through get or
 * json and checks reply bodies, JSON members and bundle states. The static fields are shared by
 * every test, and the @Before step removes everything and disconnects so that each test starts
 * from the same state. job01 and job13 stop and restart the web bundle in place.
 */
package com.ibm.team.repository.web.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The jobs of the bundle, run as a user runs them: Equinox with the HTTP service, the stand-in
 * bundle and this bundle, and HTTP requests to the registered servlets. Update sites and profiles
 * are written to a temporary folder.
 */
public class JobsIT {

	/**
	 * job13 sets this system property before it restarts the web bundle and clears it in a finally
	 * block, so later restarts read no profile from it.
	 */
	private static final String PROFILE_PROPERTY = "com.ibm.team.repository.provision.profile"; //$NON-NLS-1$
	/**
	 * Each name is a jar file name in bundles.dir, without its .jar suffix. The bundles are
	 * installed and started in this order, and the web bundle must stay last because
	 * startFramework waits on bundles[length - 1].
	 */
	private static final String[] BUNDLES = { "org.apache.felix.http.servlet-api", "org.apache.felix.http.jetty", "commons-logging", "log4j", "gson", "com.ibm.team.repository.web-stubs", "com.ibm.team.repository.web" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private static Path tmp;
	private static Framework framework;
	/**
	 * URL prefix for every request, including the /web context path given to the HTTP service
	 * below.
	 */
	private static String base;
	/**
	 * File URI of the site whose server feature is 1.0.0 and includes base.
	 */
	private static String site1;
	/**
	 * File URI of the site whose server feature is 2.0.0 and does not include base.
	 */
	private static String site2;
	private static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startFramework() throws Exception {
		// The folder is never deleted. It holds the sites, the profiles, the framework storage and
		// web.log for the whole run.
		tmp = Files.createTempDirectory("jobs"); //$NON-NLS-1$
		site1 = writeSite("site1", "1.0.0", true); //$NON-NLS-1$ //$NON-NLS-2$
		site2 = writeSite("site2", "2.0.0", false); //$NON-NLS-1$ //$NON-NLS-2$
		// createDirectories returns conf/web/provision_profiles, so getParent yields conf/web.
		// That is the configuration URL set below (conf) joined with the context path /web.
		Path context = Files.createDirectories(tmp.resolve("conf/web/provision_profiles")).getParent(); //$NON-NLS-1$
		// Context profile that installs feature base from site1 at startup. job01 relies on it to
		// find base installed again after a restart.
		Files.writeString(context.resolve("provision_profiles/base.ini"), "url=" + site1 + "\nfeatureid=base\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The appender writes tmp/web.log. awaitProvisioned treats the appearance of that file as
		// the sign that log4j was configured from the context.
		Files.writeString(context.resolve("log4j.properties"), "log4j.rootLogger=INFO, file\nlog4j.appender.file=org.apache.log4j.FileAppender\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "log4j.appender.file.File=" + tmp.resolve("web.log") + "\nlog4j.appender.file.layout=org.apache.log4j.SimpleLayout\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		int port;
		// Binding port 0 lets the operating system choose a free port. The socket is closed again
		// so that the HTTP service can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://127.0.0.1:" + port + "/web"; //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, tmp.resolve("storage").toString()); //$NON-NLS-1$
		// Wipes any storage left in the folder when the framework first initialises.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		properties.put("org.apache.felix.http.host", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("org.osgi.service.http.port", String.valueOf(port)); //$NON-NLS-1$
		properties.put("org.apache.felix.http.context_path", "/web"); //$NON-NLS-1$ //$NON-NLS-2$
		// Points the provisioning configuration at the conf folder written above.
		properties.put("com.ibm.team.repository.provision.configuration.url", tmp.resolve("conf").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Uses the first FrameworkFactory found on the class path. If none is found, next() throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		// The build has to set bundles.dir. If it is absent, the File constructor receives null
		// and throws.
		File dir = new File(System.getProperty("bundles.dir")); //$NON-NLS-1$
		Bundle[] bundles = new Bundle[BUNDLES.length];
		// Every bundle is installed before any bundle starts, so a bundle that imports packages
		// from a later one can still resolve when it starts.
		for (int i = 0; i < BUNDLES.length; i++)
			bundles[i] = context().installBundle(new File(dir, BUNDLES[i] + ".jar").toURI().toString()); //$NON-NLS-1$
		for (Bundle bundle : bundles)
			bundle.start();
		// The web bundle is last, so this waits until its provisioning has completed.
		awaitProvisioned(bundles[bundles.length - 1]);
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Waits for the framework to stop for at most 10 seconds.
		framework.waitForStop(10000);
	}

	/** Every job starts with nothing installed and no site connected. */
	@Before
	public void removeAll() {
		get("/provision/removeAll"); //$NON-NLS-1$
		get("/provision/disconnect"); //$NON-NLS-1$
	}

	private static BundleContext context() {
		return framework.getBundleContext();
	}

	/**
	 * An update site: feature base (plug-in com.example.base) and, in the given version, feature
	 * server (plug-ins com.ibm.team.repository.service and com.example.app), including base if asked.
	 */
	private static String writeSite(String name, String version, boolean includeBase) throws IOException {
		// Also creates the site folder itself, e.g. tmp/site1.
		Path site = Files.createDirectories(tmp.resolve(name));
		// Each feature element of site.xml ends with this category child followed by the closing
		// feature tag.
		String category = "<category name=\"Jazz Server Component\"/></feature>\n"; //$NON-NLS-1$
		Files.writeString(site.resolve("site.xml"), "<site>\n<feature url=\"features/base.jar\" id=\"base\" version=\"1.0.0\">" + category //$NON-NLS-1$ //$NON-NLS-2$
				+ "<feature url=\"features/server.jar\" id=\"server\" version=\"" + version + "\">" + category //$NON-NLS-1$ //$NON-NLS-2$
				+ "<category-def name=\"Jazz Server Component\" label=\"Server\"/>\n</site>\n"); //$NON-NLS-1$
		// A feature jar holds only feature.xml and has no manifest.
		writeJar(site.resolve("features/base.jar"), null, "<feature id=\"base\" label=\"Base\" version=\"1.0.0\"><plugin id=\"com.example.base\" version=\"1.0.0\"/></feature>"); //$NON-NLS-1$ //$NON-NLS-2$
		// The include line is what makes base a dependency on site1 only. job07's
		// dependencyFeatures and job10's removal of base_1.0.0 both rely on it.
		writeJar(site.resolve("features/server.jar"), null, "<feature id=\"server\" label=\"Server\" version=\"" + version + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (includeBase ? "<includes id=\"base\" version=\"1.0.0\"/>" : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ "<plugin id=\"com.ibm.team.repository.service\" version=\"" + version + "\"/><plugin id=\"com.example.app\" version=\"" + version + "\"/></feature>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Plug-in jars are empty apart from their manifest.
		writePlugin(site, "com.example.base", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
		writePlugin(site, "com.ibm.team.repository.service", version); //$NON-NLS-1$
		writePlugin(site, "com.example.app", version); //$NON-NLS-1$
		return site.toUri().toString();
	}

	/**
	 * Builds a bundle manifest (manifest version 2, symbolic name, version) and writes it to
	 * plugins/<name>_<version>.jar, e.g. plugins/com.example.app_2.0.0.jar.
	 */
	private static void writePlugin(Path site, String symbolicName, String version) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		manifest.getMainAttributes().putValue(Constants.BUNDLE_VERSION, version);
		writeJar(site.resolve("plugins/" + symbolicName + '_' + version + ".jar"), manifest, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes a jar holding an optional manifest and an optional feature.xml entry. Missing parent
	 * folders are created first.
	 */
	private static void writeJar(Path jar, Manifest manifest, String featureXml) throws IOException {
		Files.createDirectories(jar.getParent());
		// JarOutputStream has separate constructors for the cases with and without a manifest, so
		// the stream is chosen here.
		try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(jar.toFile())) : new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
			if (featureXml != null) {
				out.putNextEntry(new JarEntry("feature.xml")); //$NON-NLS-1$
				out.write(featureXml.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * headers are name and value pairs, e.g. "Accept", "text/json". The status code is not checked
	 * here, so callers test it themselves. I/O and interrupt failures are rethrown as
	 * AssertionError so that tests need not declare them.
	 */
	private static HttpResponse<String> get(String path, String... headers) {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
			if (headers.length > 0)
				request.headers(headers);
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The body must be a JSON object. A plain-text reply such as "reloaded = false" makes the
	 * parse or the getAsJsonObject call throw.
	 */
	private static JsonObject json(String path, String... headers) {
		return JsonParser.parseString(get(path, headers).body()).getAsJsonObject();
	}

	/**
	 * Returns the raw body, which the tests compare with "true" or "false".
	 */
	private static String installed(String featureId) {
		return get("/isComponentInstalled?id=" + featureId).body(); //$NON-NLS-1$
	}

	/**
	 * Returns the first bundle whose symbolic name matches and, when version is non-null, whose
	 * version string is equal. Returns null when no bundle matches.
	 */
	private static Bundle bundle(String symbolicName, String version) {
		for (Bundle bundle : context().getBundles())
			if (bundle.getSymbolicName().equals(symbolicName) && (version == null || bundle.getVersion().toString().equals(version)))
				return bundle;
		return null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 200 times with 100 ms pauses, about 20 seconds in total. The assert checks
		// once more, so a condition that turns true on the last pause still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits for the servlet context callback: log4j is configured from the context's web.log
	 * properties, which write a new web.log, and completion is signalled by unregistering the
	 * context listener.
	 */
	private static void awaitProvisioned(Bundle web) throws InterruptedException {
		waitFor(() -> Files.exists(tmp.resolve("web.log"))); //$NON-NLS-1$
		// getRegisteredServices returns null only when the bundle has no registered services left.
		// This holds once the context listener has been unregistered.
		waitFor(() -> web.getRegisteredServices() == null);
	}

	/**
	 * Returns status[section].items[index] as an object.
	 */
	private static JsonObject items(JsonObject status, String section, int index) {
		return status.getAsJsonObject(section).getAsJsonArray("items").get(index).getAsJsonObject(); //$NON-NLS-1$
	}

	@Test
	public void job01StopAndStartRegisterAndProvisionFromTheContext() throws Exception {
		Bundle web = bundle("com.ibm.team.repository.web", null); //$NON-NLS-1$
		web.stop();
		// With the web bundle stopped its servlets are gone, so the HTTP service answers 404.
		assertEquals(404, get("/provision/checkConnection").statusCode()); //$NON-NLS-1$
		// Deleting the log makes awaitProvisioned wait for the file this start writes, not the one
		// left from startup.
		Files.deleteIfExists(tmp.resolve("web.log")); //$NON-NLS-1$
		web.start();
		awaitProvisioned(web);
		// @Before removed everything, so base can only be installed here by the context profile
		// base.ini run during the restart.
		assertEquals("true", installed("base")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Bundle.ACTIVE, bundle("com.example.base", null).getState()); //$NON-NLS-1$
		// an HTTP service that comes back gets the servlets again, but provisioning does not rerun
		get("/provision/removeAll"); //$NON-NLS-1$
		Bundle http = bundle("org.apache.felix.http.jetty", null); //$NON-NLS-1$
		http.stop();
		http.start();
		// The servlets are registered again once checkConnection answers 200.
		waitFor(() -> get("/provision/checkConnection").statusCode() == 200); //$NON-NLS-1$
		// Gives any provisioning rerun two seconds to happen before the test checks that base is
		// still absent.
		Thread.sleep(2000);
		assertEquals("false", installed("base")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job02IsComponentInstalled() throws Exception {
		// A request without an id parameter answers "false".
		assertEquals("false", get("/isComponentInstalled").body()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("false", installed("server")); //$NON-NLS-1$ //$NON-NLS-2$
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0"); //$NON-NLS-1$
		assertEquals("true", installed("server")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job03CheckConnection() {
		// With no site connected, checkConnection replies with an empty object.
		assertEquals(0, json("/provision/checkConnection").size()); //$NON-NLS-1$
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		assertEquals(site1, json("/provision/checkConnection").get("connectionURL").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job04CheckForRepository() {
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0"); //$NON-NLS-1$
		// The feature was installed without start=true, so the repository is reported unavailable.
		// Installing again with start=true changes this to true.
		assertFalse(json("/provision/checkForRepository").get("repositoryAvailable").getAsBoolean()); //$NON-NLS-1$ //$NON-NLS-2$
		get("/provision/removeAll"); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0&start=true"); //$NON-NLS-1$
		assertTrue(json("/provision/checkForRepository").get("repositoryAvailable").getAsBoolean()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job05Connect() {
		// The three replies are: no url gives an error, a missing site gives an error naming its
		// folder, and a successful connect gives output containing the URL.
		assertTrue(json("/provision/connect").has("error")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json("/provision/connect?url=" + tmp.resolve("nosite").toUri()).get("error").getAsString().contains("nosite")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(json("/provision/connect?url=" + site1).get("output").getAsString().contains(site1)); //$NON-NLS-1$ //$NON-NLS-2$
		get("/provision/disconnect"); //$NON-NLS-1$
		// featureId together with url connects and installs in one call. The reply is read as text
		// because it carries progress output that mentions the installed plug-in.
		String progress = get("/provision/connect?featureId=base&url=" + site1).body(); //$NON-NLS-1$
		assertTrue(progress, progress.contains("com.example.base")); //$NON-NLS-1$
		assertEquals(Bundle.ACTIVE, bundle("com.example.base", null).getState()); //$NON-NLS-1$
	}

	@Test
	public void job06Disconnect() {
		// Disconnecting with nothing connected is an error.
		assertTrue(json("/provision/disconnect").has("error")); //$NON-NLS-1$ //$NON-NLS-2$
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		assertTrue(json("/provision/disconnect").get("output").getAsString().contains(site1)); //$NON-NLS-1$ //$NON-NLS-2$
		// After a disconnect the connectionURL member is absent, so get returns null.
		assertNull(json("/provision/checkConnection").get("connectionURL")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job07InstallFeature() {
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		// fuzzy=true without a version installs the site's server feature and starts it. site1's
		// server includes base, so base appears first in dependencyFeatures and com.example.app
		// 1.0.0 becomes ACTIVE.
		JsonObject result = json("/provision/installFeature?featureId=server&fuzzy=true&start=true"); //$NON-NLS-1$
		JsonObject dependency = result.getAsJsonArray("dependencyFeatures").get(0).getAsJsonObject(); //$NON-NLS-1$
		assertEquals("base", dependency.get("id").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Bundle.ACTIVE, bundle("com.example.app", "1.0.0").getState()); //$NON-NLS-1$ //$NON-NLS-2$
		// The remaining cases: the same version again gives output naming server_1.0.0, an unknown
		// version 9 gives an error, and a request without featureId gives an empty object.
		assertTrue(json("/provision/installFeature?featureId=server&version=1.0.0").get("output").getAsString().contains("server_1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(json("/provision/installFeature?featureId=server&version=9").has("error")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, json("/provision/installFeature?version=1.0.0").size()); //$NON-NLS-1$
	}

	@Test
	public void job08ProvStatus() {
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0"); //$NON-NLS-1$
		JsonObject status = json("/provision/provStatus?installed=true&installLog=true"); //$NON-NLS-1$
		assertEquals(site1, status.get("connectionURL").getAsString()); //$NON-NLS-1$
		// Index 1 is server. base, which the include pulled in, takes the other slot of the two.
		JsonObject server = items(status, "installed", 1); //$NON-NLS-1$
		// Installed ids have the form installed~<id>_<version>, and names have the form <label>
		// [<version>].
		assertEquals("installed~server_1.0.0", server.get("id").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Server [1.0.0]", server.get("name").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(status.getAsJsonObject("installLogStatus").get("log").getAsString().contains("com.example.app")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		long id = bundle("com.example.app", null).getBundleId(); //$NON-NLS-1$
		// bundleId selects one bundle by its numeric framework id. A non-numeric id and an unknown
		// id, as the next two lines show, both give an empty bundleStatus.
		assertEquals("com.example.app", json("/provision/provStatus?bundleId=" + id).getAsJsonObject("bundleStatus").get("name").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, json("/provision/provStatus?bundleId=abc").getAsJsonObject("bundleStatus").size()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, json("/provision/provStatus?bundleId=99999").getAsJsonObject("bundleStatus").size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job09ReloadLogSettings() throws IOException {
		// With no Accept header and no log4j.configuration property, the reply is this plain text
		// and not JSON.
		assertEquals("reloaded = false", get("/provision/reloadLogSettings").body()); //$NON-NLS-1$ //$NON-NLS-2$
		Path properties = tmp.resolve("reload.properties"); //$NON-NLS-1$
		Files.writeString(properties, "log4j.rootLogger=WARN\n"); //$NON-NLS-1$
		System.setProperty("log4j.configuration", properties.toUri().toString()); //$NON-NLS-1$
		try {
			// The reload succeeds once log4j.configuration names a file. Accept text/json asks for
			// a JSON reply that json can parse.
			assertTrue(json("/provision/reloadLogSettings", "Accept", "text/json").get("reloaded").getAsBoolean()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} finally {
			System.clearProperty("log4j.configuration"); //$NON-NLS-1$
		}
	}

	@Test
	public void job10RemoveAll() {
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0&start=true"); //$NON-NLS-1$
		String output = json("/provision/removeAll").get("output").getAsString(); //$NON-NLS-1$ //$NON-NLS-2$
		// The output must name both features, because base was installed as server's include.
		assertTrue(output, output.contains("server_1.0.0") && output.contains("base_1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		// Nothing is left installed, and the next two lines show the plug-in bundles are
		// uninstalled from the framework.
		assertEquals(0, json("/provision/provStatus?installed=true").getAsJsonObject("installed").getAsJsonArray("items").size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(bundle("com.example.app", null)); //$NON-NLS-1$
		assertNull(bundle("com.example.base", null)); //$NON-NLS-1$
	}

	@Test
	public void job11UpdateFeature() {
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0"); //$NON-NLS-1$
		get("/provision/connect?url=" + site2); //$NON-NLS-1$
		// Connecting to site2 replaces site1, and updateFeature moves server from 1.0.0 to 2.0.0.
		assertTrue(json("/provision/updateFeature?featureId=server").has("output")); //$NON-NLS-1$ //$NON-NLS-2$
		JsonArray installed = json("/provision/provStatus?installed=true").getAsJsonObject("installed").getAsJsonArray("items"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// There are still two entries: base stays, and server's single entry now carries 2.0.0.
		assertEquals(2, installed.size());
		assertEquals("installed~server_2.0.0", installed.get(1).getAsJsonObject().get("id").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(bundle("com.example.app", "2.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(bundle("com.example.app", "1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		// updateFeature without featureId replies with an empty object.
		assertEquals(0, json("/provision/updateFeature").size()); //$NON-NLS-1$
	}

	@Test
	public void job12UnknownCommand() {
		// The unknown name appears in the error. The path /provision/ leaves an empty command
		// name, which lookupCmd does not find either.
		assertTrue(json("/provision/nosuch").get("error").getAsString().contains("nosuch")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(json("/provision/").has("error")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void job13ProfileAtServletInit() throws Exception {
		Path profile = Files.createDirectories(tmp.resolve("profile")); //$NON-NLS-1$
		// The profile names site2, whose server 2.0.0 does not include base.
		Files.writeString(profile.resolve("server.ini"), "url=" + site2 + "\nfeatureid=server\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Bundle web = bundle("com.ibm.team.repository.web", null); //$NON-NLS-1$
		// The property is set before the restart because the servlet reads it while it
		// initialises.
		System.setProperty(PROFILE_PROPERTY, profile.toString());
		try {
			web.stop();
			Files.deleteIfExists(tmp.resolve("web.log")); //$NON-NLS-1$
			// the servlet's init installs and starts the profile's features before start returns
			web.start();
			// Version 2.0.0 is the one that came from site2 through the profile.
			assertEquals(Bundle.ACTIVE, bundle("com.example.app", "2.0.0").getState()); //$NON-NLS-1$ //$NON-NLS-2$
			awaitProvisioned(web);
		} finally {
			System.clearProperty(PROFILE_PROPERTY);
		}
		assertEquals("true", installed("server")); //$NON-NLS-1$ //$NON-NLS-2$
		// the profile given replaces the context's
		assertEquals("false", installed("base")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void acceptHeaderChoosesTheContentType() {
		// Only Accept text/json gives text/json. Both application/json and a missing header give
		// text/plain.
		assertEquals("text/json;charset=utf-8", get("/provision/checkConnection", "Accept", "text/json").headers().firstValue("Content-Type").get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("text/plain;charset=utf-8", get("/provision/checkConnection", "Accept", "application/json").headers().firstValue("Content-Type").get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("text/plain;charset=utf-8", get("/provision/checkConnection").headers().firstValue("Content-Type").get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void provStatusSectionsDefaultAndCountOnlyForTrue() {
		// Each case pairs a query with the space-separated sections expected in the reply. With no
		// true flag the defaults apply, so "yes" counts as not true. "TRUE" counts as true, so
		// only installed appears. featureId=x, without the installed~ or available~ form, adds no
		// feature section.
		String[] all = { "installed", "available", "core", "feature", "bundleStatus", "installLogStatus" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String[][] cases = { { "", "installed available core" }, { "?installed=yes", "installed available core" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{ "?installed=TRUE&core=no", "installed" }, { "?installLog=true&featureId=x", "installLogStatus" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String[] c : cases) {
			JsonObject status = json("/provision/provStatus" + c[0]); //$NON-NLS-1$
			for (String section : all)
				assertEquals(c[0] + ' ' + section, (' ' + c[1] + ' ').contains(' ' + section + ' '), status.has(section));
		}
	}

	@Test
	public void featureSectionParsesInstalledAndAvailableIds() {
		get("/provision/connect?url=" + site1); //$NON-NLS-1$
		get("/provision/installFeature?featureId=server&version=1.0.0"); //$NON-NLS-1$
		// The featureId takes the form installed~<id>_<version>. Items list the included feature
		// base first, and installed plug-ins carry the [INSTALLED] mark.
		JsonObject installed = json("/provision/provStatus?featureId=installed~server_1.0.0&version=1.0.0"); //$NON-NLS-1$
		assertEquals("base [1.0.0]", items(installed, "feature", 0).get("name").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("com.example.app [1.0.0] [INSTALLED]", items(installed, "feature", 2).get("name").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		get("/provision/connect?url=" + site2); //$NON-NLS-1$
		// After switching to site2, available~ ids are resolved against the connected site.
		JsonObject available = json("/provision/provStatus?featureId=available~server_2.0.0&version=2.0.0"); //$NON-NLS-1$
		JsonElement app = items(available, "feature", 1).get("id"); //$NON-NLS-1$ //$NON-NLS-2$
		// A child id chains the parent feature id and the plug-in's <id>_<version> with ~.
		assertEquals("available~server_2.0.0~com.example.app_2.0.0", app.getAsString()); //$NON-NLS-1$
		assertEquals("bundle", items(available, "feature", 1).get("type").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
