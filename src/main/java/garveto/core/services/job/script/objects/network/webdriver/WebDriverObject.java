/*
 * Exposes a Selenium browser to scripts. The constructor checks a per-job browser quota and turns
 * a small JSON configuration into capabilities for HtmlUnit, PhantomJS, Chrome or a remote server.
 * It then takes a driver from an installed factory, or builds one directly when there is no
 * factory or the factory returns null. The public methods navigate, look up elements by CSS
 * selector, wait on page conditions, run page JavaScript, handle alerts and cookies, and save
 * screenshots into the user's virtual file system; most of them first reject use after close(). A
 * static map shared by all instances counts open browsers per job token: the constructor raises
 * it, close() lowers it and cleanup() drops the job's entry. Static capability templates are
 * filled from the cluster's core configuration when the class loads and merged into each new
 * PhantomJS or Chrome instance's capabilities.
 */
package garveto.core.services.job.script.objects.network.webdriver;

import garveto.core.data.Job;
import garveto.core.data.Meta;
import garveto.core.data.UserData;
import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileSystem;
import garveto.core.services.job.script.ScriptContext;
import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtils;
import garveto.core.services.job.script.objects.core.FileSystemObject;
import garveto.core.util.NetworkUtil;

import io.jcluster.JCluster;
import io.jsync.app.core.Cluster;
import io.jsync.impl.Windows;
import io.jsync.json.JsonObject;
import io.jsync.json.impl.Json;
import io.jsync.utils.Token;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.openjdk.nashorn.api.scripting.JSObject;

import org.apache.commons.lang3.ArrayUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Platform;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Extends ScriptObject and overrides its cleanup() hook below, so the driver is quit even when a
 * script never calls close().
 */
public class WebDriverObject extends ScriptObject {

    /**
     * Template shared by every instance. The static initializer adds the binary path and
     * command-line flags, and the constructor merges it into each PhantomJS browser's
     * capabilities. Replacing or changing it therefore affects only browsers created afterwards.
     */
    private static DesiredCapabilities PHANTOMJS_CAPABILITIES = DesiredCapabilities.phantomjs();
    /**
     * Chrome template, assigned in the static initializer below and merged into each Chrome
     * browser's capabilities at construction time.
     */
    private static DesiredCapabilities CHROME_DRIVER_CAPABILITIES;

    /**
     * Optional hook. When it is set, the constructor asks it for a driver first and builds one
     * itself only if the answer is null.
     */
    private static WebDriverFactory webDriverFactory = null;
    /**
     * Maps a job token to the number of browsers created for that job and not yet closed. It is
     * static, so every instance in the process shares it; checkQuotas compares its value against
     * the user's limit.
     */
    private static ConcurrentHashMap<String, Integer> browsersPerJob = new ConcurrentHashMap<>();

    public static DesiredCapabilities getPhantomjsCapabilities() {
        return PHANTOMJS_CAPABILITIES;
    }

    /**
     * Takes effect only for PhantomJS browsers constructed after the call, because the template is
     * merged at construction time.
     */
    public static void setPhantomjsCapabilities(DesiredCapabilities capabilities) {
        PHANTOMJS_CAPABILITIES = capabilities;
    }

    /**
     * Returns the live template object rather than a copy, so changes made to it reach every
     * Chrome browser constructed later.
     */
    public static DesiredCapabilities getChromeCapabilities() {
        return CHROME_DRIVER_CAPABILITIES;
    }

    public static void setChromeDriverCapabilities(DesiredCapabilities capabilities) {
        CHROME_DRIVER_CAPABILITIES = capabilities;
    }

    /**
     * @return the WebDriverFactory instance used by the WebDriver object
     */
    public static WebDriverFactory getWebDriverFactory() {
        return webDriverFactory;
    }

    /**
     * Sets the WebDriverFactory instance to use WebDriver object. The factory instance is used
     * to configure new WebDriver instances (ChromeDriver, HtmlUnitDriver, etc).
     */
    public static void setWebDriverFactory(WebDriverFactory factory) {
        // The factory receives the resolved driver type name (htmlunit, phantomjs, chrome or
        // remote) and the finished capabilities. It may return null to decline, in which case the
        // constructor builds the matching driver itself.
        webDriverFactory = factory;
    }

    /**
     * Used only by the static initializer. It reads the garveto.core section of the active
     * cluster's raw configuration.
     */
    private static JsonObject coreConfig() {
        Cluster cluster = JCluster.activeInstance().cluster();
        return cluster.config().rawConfig().getObject("garveto").getObject("core");
    }

    /**
     * Assigned once in the constructor and quit by close() or cleanup().
     */
    private WebDriver driver = null;
    /**
     * Captured once, when the object is created. The job and user used for quotas, the admin check
     * and screenshot ownership all come from this context.
     */
    private ScriptContext context = ScriptUtils.getCurrentContext();
    /**
     * Stays a no-op until the constructor has a driver. If construction throws earlier, for
     * example on a quota or URL check, cleanup() quits nothing.
     */
    private Runnable cleanupHandler = () -> {
    };
    /**
     * Set only by close(). checkClosed() reads it to refuse further calls, and cleanup() reads it
     * to skip a second quit.
     */
    private boolean closed = false;
    /**
     * Taken from the "userAgent" configuration field. It is applied only for PhantomJS, Chrome,
     * and remote browsers named chrome or phantomjs; HtmlUnit ignores it.
     */
    private String customUserAgent = null;

    static {
        // Missing "script" or "webdriver" sections become empty objects. In that case
        // phantomjs_bin and chrome_driver_bin fall back to bare executable names.
        JsonObject browserConfig = coreConfig().getObject("script", new JsonObject()).getObject("webdriver", new JsonObject());
        // On Windows the default executable names carry the .exe suffix; a configured path is used
        // as given on every platform.
        if (Windows.isWindows()) {
            PHANTOMJS_CAPABILITIES.setCapability("phantomjs.binary.path", browserConfig.getString("phantomjs_bin", "phantomjs.exe"));
        } else {
            PHANTOMJS_CAPABILITIES.setCapability("phantomjs.binary.path", browserConfig.getString("phantomjs_bin", "phantomjs"));
        }
        PHANTOMJS_CAPABILITIES.setCapability("acceptSslCerts", false);
        // --ssl-protocol=any lets PhantomJS negotiate any SSL/TLS protocol version, and
        // --webdriver-loglevel=NONE turns off its driver logging.
        PHANTOMJS_CAPABILITIES.setCapability("phantomjs.cli.args", new String[]{"--ssl-protocol=any", "--webdriver-loglevel=NONE"});
        // Only a capability flag. screenshot() decides support by checking whether the driver
        // class implements TakesScreenshot, not by reading this value.
        PHANTOMJS_CAPABILITIES.setCapability("takesScreenshot", false);
        PHANTOMJS_CAPABILITIES.setJavascriptEnabled(true);
        // Created here rather than at the field declaration so that the binary path from the
        // configuration can be set before any instance exists.
        CHROME_DRIVER_CAPABILITIES = DesiredCapabilities.chrome();
        if (Windows.isWindows()) {
            CHROME_DRIVER_CAPABILITIES.setCapability("webdriver.chrome.driver", browserConfig.getString("chrome_driver_bin", "chromedriver.exe"));
        } else {
            CHROME_DRIVER_CAPABILITIES.setCapability("webdriver.chrome.driver", browserConfig.getString("chrome_driver_bin", "chromedriver"));
        }
        CHROME_DRIVER_CAPABILITIES.setCapability("acceptSslCerts", false);
        CHROME_DRIVER_CAPABILITIES.setCapability("takesScreenshot", false);
        CHROME_DRIVER_CAPABILITIES.setJavascriptEnabled(true);
    }

    // The only constructor, so that scripts reach it with or without a configuration (null then):
    // create(config) would pick a no-argument constructor listed before it.
    public WebDriverObject(JsonObject configuration) {
        Job job = context.getJob();
        // The counter is seeded with 0 before checkQuotas reads it. Otherwise get() would return
        // null, and unboxing it for the >= comparison would throw a NullPointerException.
        if (!browsersPerJob.containsKey(job.token())) {
            browsersPerJob.put(job.token(), 0);
        }
        // Quotas are checked before any driver starts, so a refused request never launches a
        // browser process.
        checkQuotas();
        // Fresh configuration for each instance
        JsonObject config = new JsonObject().putString("driver", "htmlunit");
        // A null or empty configuration keeps the default. For example, new WebDriverObject(null)
        // and new WebDriverObject({}) both end up with an HtmlUnit driver.
        if (configuration != null && configuration.getFieldNames().size() > 0) {
            config = configuration;
        }

        // Stays htmlunit unless the first switch below recognises the driver name.
        String defaultDriverType = "htmlunit";

        // Holds the normalised browser settings under the key "_webdriver". It is filled only when
        // "driver" is a string naming one of the four supported types.
        JsonObject defaultConfig = new JsonObject();

        // A non-string or unknown driver value matches no case and leaves defaultConfig empty. For
        // example, {"driver":"firefox"} silently produces an HtmlUnit browser.
        if (config.containsField("driver") && config.getValue("driver") instanceof String) {
            JsonObject browserConfig = null;
            String driverType = config.getString("driver");
            // Each case copies only the fields it knows into a new object. The remote case also
            // carries browserName and remoteUrl; every other configuration field except userAgent
            // is ignored.
            switch (driverType) {
                case "htmlunit":
                    browserConfig = new JsonObject();

                    browserConfig.putString("driver", "htmlunit");

                    browserConfig.putBoolean("javaScriptEnabled", true);

                    break;

                case "phantomjs":
                    browserConfig = new JsonObject();

                    browserConfig.putString("driver", "phantomjs");

                    browserConfig.putBoolean("javaScriptEnabled", true);

                    break;

                case "chrome":
                    browserConfig = new JsonObject();

                    browserConfig.putString("driver", "chrome");

                    browserConfig.putBoolean("javaScriptEnabled", true);

                    break;

                // The remote URL is validated here, before capabilities are built or the counter
                // is touched, so a bad URL fails without side effects.
                case "remote":
                    context().print("Warning: The remote webdriver is experimental.");
                    browserConfig = new JsonObject();

                    browserConfig.putString("driver", "remote");
                    browserConfig.putString("browserName", config.getString("browserName", "htmlunit"));
                    // A missing or empty remoteUrl is rejected here with its own message before
                    // checkUrl runs.
                    if (config.getString("remoteUrl", "").equals("")) {
                        throw new RuntimeException("Your remote webdriver url is empty.");
                    }
                    // checkUrl throws for malformed URLs and for hosts that NetworkUtil reports as
                    // local or loopback, so the remote server must be a non-local address.
                    checkUrl(config.getString("remoteUrl", ""));
                    browserConfig.putString("remoteUrl", config.getString("remoteUrl"));
                    browserConfig.putBoolean("javaScriptEnabled", true);
                    break;
            }

            if (browserConfig != null) {
                defaultConfig.putObject("_webdriver", browserConfig);
            }
        }

        // The user agent is read whatever the driver is. With HtmlUnit it is stored but never
        // used, which the debug message tells the script.
        if (config.containsField("userAgent") && config.getValue("userAgent") instanceof String) {
            context().debugPrint("User-Agent settings can only be currently used with the ChromeDriver and PhantomJS Driver.");
            customUserAgent = config.getString("userAgent");
        }

        // If no "_webdriver" entry was stored, this yields an empty object, and the getBoolean
        // calls below then fall back to their defaults.
        JsonObject browserConfig = defaultConfig.getObject("_webdriver", new JsonObject());

        if (defaultConfig.containsField("_webdriver") && browserConfig.containsField("driver")) {
            defaultDriverType = browserConfig.getString("driver");
        }

        DesiredCapabilities capabilities;
        // Builds the capabilities for the resolved type; defaultDriverType here is always one of
        // the four names set above.
        switch (defaultDriverType) {
            case "htmlunit":
                capabilities = DesiredCapabilities.htmlUnit();
                capabilities.setJavascriptEnabled(browserConfig.getBoolean("javaScriptEnabled", true));
                break;

            case "phantomjs":
                capabilities = DesiredCapabilities.phantomjs();
                // Starts from fresh PhantomJS capabilities and copies in the shared template's
                // binary path, SSL and logging flags. The template object itself is not modified.
                capabilities.merge(PHANTOMJS_CAPABILITIES);
                capabilities.setJavascriptEnabled(browserConfig.getBoolean("javaScriptEnabled", true));
                if(customUserAgent != null) {
                    // PhantomJS reads the page user agent from this capability.
                    capabilities.setCapability("phantomjs.page.settings.userAgent", customUserAgent);
                }
                break;

            case "chrome":
                capabilities = DesiredCapabilities.chrome();
                capabilities = capabilities.merge(CHROME_DRIVER_CAPABILITIES);
                capabilities.setJavascriptEnabled(browserConfig.getBoolean("javaScriptEnabled", true));
                if(customUserAgent != null) {
                    // Chrome takes the user agent as a command-line argument. The ChromeOptions
                    // are wrapped in separate Chrome capabilities under "chromeOptions" and merged
                    // in, so the template's settings are kept.
                    ChromeOptions co = new ChromeOptions();
                    co.addArguments("--user-agent=" + customUserAgent);
                    DesiredCapabilities newCap = DesiredCapabilities.chrome();
                    newCap.setCapability("chromeOptions", co);
                    capabilities = capabilities.merge(newCap);
                }
                break;
            case "remote":
                // Remote capabilities start empty; the browser name comes from the configuration
                // and defaults to htmlunit.
                capabilities = new DesiredCapabilities();
                String browserName = browserConfig.getString("browserName", "htmlunit");
                capabilities.setBrowserName(browserName);
                // Only the names chrome and phantomjs get the SSL, PhantomJS argument and user
                // agent settings. Any other name, for example firefox, receives only browser name,
                // version, platform and JavaScript.
                if (browserName.equals("chrome") || browserName.equals("phantomjs")) {
                    capabilities.setCapability("acceptSslCerts", false);
                    if (browserName.equals("phantomjs")) {
                        capabilities.setCapability("phantomjs.cli.args", new String[]{"--ssl-protocol=any", "--webdriver-loglevel=NONE"});
                        if(customUserAgent != null) {
                            capabilities.setCapability("phantomjs.page.settings.userAgent", customUserAgent);
                        }
                    } else if(customUserAgent != null) {
                        ChromeOptions co = new ChromeOptions();
                        co.addArguments("--user-agent=" + customUserAgent);
                        DesiredCapabilities newCap = DesiredCapabilities.chrome();
                        newCap.setCapability("chromeOptions", co);
                        capabilities = capabilities.merge(newCap);
                    }
                    capabilities.setCapability("takesScreenshot", false);
                    capabilities.setJavascriptEnabled(true);
                }
                // The first switch copies no version or platform fields into browserConfig, so
                // these lines resolve to an empty version and Platform.fromString("linux").
                capabilities.setVersion(browserConfig.getString("version", ""));
                capabilities.setPlatform(Platform.fromString(browserConfig.getString("platform", "linux")));
                capabilities.setJavascriptEnabled(browserConfig.getBoolean("javaScriptEnabled", true));
                break;

            default:
                capabilities = DesiredCapabilities.htmlUnit();
                capabilities.setJavascriptEnabled(browserConfig.getBoolean("javaScriptEnabled", true));
                break;
        }

        // The factory sees the final capabilities, including any user agent settings.
        if (webDriverFactory != null) {
            driver = webDriverFactory.getDriver(defaultDriverType, capabilities);
        }

        // Fallback construction, reached when there is no factory or the factory returned null.
        if (driver == null) {
            switch (defaultDriverType) {
                case "htmlunit":
                    driver = new HtmlUnitDriver(capabilities);
                    break;

                case "phantomjs":
                    driver = new PhantomJSDriver(capabilities);
                    break;

                case "chrome":
                    driver = new ChromeDriver(capabilities);
                    break;

                case "remote":
                    try {
                        driver = new RemoteWebDriver(new URL(browserConfig.getString("remoteUrl", "")), capabilities);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    capabilities = DesiredCapabilities.htmlUnit();
                    capabilities.setJavascriptEnabled(browserConfig.getBoolean("javaScriptEnabled", false));
                    driver = new HtmlUnitDriver(capabilities);
                    break;
            }
        }
        // Installed only once a driver exists, so that cleanup() quits this instance's browser.
        cleanupHandler = () -> {
            driver.quit();
        };
        // The counter rises only after the driver has been created, so a failed browser start does
        // not use up the job's quota.
        browsersPerJob.put(job.token(), browsersPerJob.get(job.token()) + 1);
    }

    /**
     * Lite jobs are refused outright. Service jobs are limited by the user's
     * "max_service_browsers" meta value and other jobs by "max_browsers". When the value is
     * missing or not a Number, the limit is 2. Because the test is >=, a limit of N allows N open
     * browsers at once. For example, with max_browsers = 3 and three open, a fourth throws; after
     * one close() the count is 2 and a new one is allowed.
     */
    private void checkQuotas() {
        Job job = context.getJob();
        if (job.lite) {
            throw new RuntimeException("Lite jobs are not allowed to access the WebDriver module.");
        }
        if (job.service) {
            Meta maxServiceWebDrivers = UserData.getMeta(context.getUser(), "max_service_browsers");
            // The meta value must already be a Number. A string such as "5" falls through to the
            // default limit of 2.
            if (maxServiceWebDrivers != null && maxServiceWebDrivers.value instanceof Number) {
                Number maxServiceWebDriversValue = (Number) maxServiceWebDrivers.value;
                if (browsersPerJob.get(job.token()) >= maxServiceWebDriversValue.intValue()) {
                    throw new RuntimeException("You have reached the maximum number of allowed WebDriver objects for a service job. " + maxServiceWebDriversValue.intValue() + " is the maximum browsers allowed for service jobs. Don't forget to call close() when you are finished with a WebDriver object.");
                }
            } else {
                if (browsersPerJob.get(job.token()) >= 2) {
                    throw new RuntimeException("You have reached the maximum number of allowed WebDriver objects for a service job.");
                }
            }
        } else {
            Meta maxWebDrivers = UserData.getMeta(context.getUser(), "max_browsers");
            if (maxWebDrivers != null && maxWebDrivers.value instanceof Number) {
                Number maxWebDriversValue = (Number) maxWebDrivers.value;

                if (browsersPerJob.get(job.token()) >= maxWebDriversValue.intValue()) {
                    throw new RuntimeException("You have reached the maximum number of allowed WebDriver objects for a job. " + maxWebDriversValue.intValue() + " is the maximum browsers allowed for jobs. Don't forget to call close() when you are finished with a WebDriver object.");
                }
            } else {
                if (browsersPerJob.get(job.token()) >= 2) {
                    throw new RuntimeException("You have reached the maximum number of allowed WebDriver objects for a job.");
                }
            }
        }
    }

    @Override
    protected void cleanup() {
        // Removes the whole job's entry, which resets the count for every browser of that job, not
        // just this one. It then quits this driver unless close() already did.
        browsersPerJob.remove(context.getJob().token());
        if (cleanupHandler != null && !closed) {
            cleanupHandler.run();
        }
    }

    /**
     * Blank or null URLs are rejected first. A malformed URL is wrapped in a RuntimeException. The
     * local-address exception is thrown inside the try, but only MalformedURLException is caught,
     * so it reaches the caller unchanged.
     */
    private void checkUrl(String url) {
        if (url == null || url.equals("")) {
            throw new RuntimeException("Your url is either blank or invalid.");
        }
        try {
            URL newUrl = new URL(url);
            // The toString() below puts "[object WebDriver]" into this message.
            if (NetworkUtil.isLocalOrLoopback(newUrl.getHost())) {
                throw new RuntimeException("Local addresses or loopback address are not supported by " + toString());
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects the URL as the first argument. The same checkUrl rules as for the remote URL apply
     * before the browser navigates.
     */
    public void open(Object... args) {
        checkClosed();
        Object urlArg = ScriptUtils.getArg(0, args);
        if (urlArg == null || !(urlArg instanceof String)) {
            throw new RuntimeException("You must pass a valid url as a parameter");
        }
        String url = (String) urlArg;
        checkUrl(url);
        driver.get(url);
    }

    public String url() {
        checkClosed();
        return driver.getCurrentUrl();
    }

    public String title() {
        checkClosed();
        return driver.getTitle();
    }

    public String source() {
        checkClosed();
        return driver.getPageSource();
    }

    public void switchToDefaultFrame() {
        checkClosed();
        this.driver.switchTo().defaultContent();
    }

    public void switchToParentFrame() {
        checkClosed();
        this.driver.switchTo().parentFrame();
    }

    /**
     * The selector is resolved twice, once by elementExists and once by getElement. The existence
     * check gives a clear error instead of a null cast below.
     */
    public void switchToFrame(Object... args) {
        checkClosed();
        Object selectorArg = ScriptUtils.getArg(0, args);
        if (selectorArg == null || !(selectorArg instanceof String)) {
            throw new RuntimeException("In order to use switchToFrame you must pass a valid selector as the first argument");
        }
        String selector = (String) selectorArg;
        if (!elementExists(selector)) {
            throw new RuntimeException("Cannot call switchTo on the element \"" + selector + "\" because it does not exist.");
        }
        // original() unwraps the Selenium WebElement that Selenium's frame() needs.
        this.driver.switchTo().frame(((WebElementObject) getElement(selector)).original());
    }

    /**
     * Delegates to getElement, which swallows lookup exceptions. An invalid selector therefore
     * yields false instead of an error.
     */
    public boolean elementExists(Object... args) {
        checkClosed();
        Object selectorArg = ScriptUtils.getArg(0, args);
        if (selectorArg == null || !(selectorArg instanceof String)) {
            throw new RuntimeException("In order to use elementExists you must pass a valid selector as the first argument");
        }

        String selector = (String) selectorArg;
        return getElement(selector) != null;
    }

    /**
     * Returns a WebElement object from the given css selector argument
     *
     * @param args css selector
     * @return WebElement object
     */
    public Object getElement(Object... args) {
        checkClosed();
        Object selectorArg = ScriptUtils.getArg(0, args);
        if (selectorArg == null || !(selectorArg instanceof String)) {
            throw new RuntimeException("In order to use getElement you must pass a valid selector as the first argument");
        }

        String selector = (String) selectorArg;
        try {
            // Selenium's findElement throws when nothing matches, so the catch below is what turns
            // "no match" into null. Any implicit wait set with setImplicitWaitTimeout applies here
            // before it gives up.
            WebElement e = driver.findElement(By.cssSelector(selector));
            if (e == null) {
                return null;
            }
            // The wrapper keeps the driver alongside the element.
            return new WebElementObject(e, driver);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns all WebElement objects from the given css selector argument in an array
     *
     * @param args css selector
     * @return array of WebElement objects
     */
    public Object[] getElements(Object... args) {
        checkClosed();
        Object selectorArg = ScriptUtils.getArg(0, args);
        if (selectorArg == null || !(selectorArg instanceof String)) {
            throw new RuntimeException("In order to use getElements you must pass a valid selector as the first argument");
        }

        String selector = (String) selectorArg;
        try {
            // findElements returns an empty list when nothing matches. An exception, such as one
            // from an invalid selector, is also reported as an empty array.
            List<WebElement> elements = driver.findElements(By.cssSelector(selector));
            List<WebElementObject> webElementObjects = new LinkedList<>();
            for (WebElement element : elements) {
                webElementObjects.add(new WebElementObject(element, driver));
            }
            return webElementObjects.toArray();
        } catch (Exception e) {
            return new WebElementObject[]{};
        }
    }

    /**
     * Arguments are (selector, timeout in ms, onFailure). A timeout that is not a Number is
     * ignored and the default of 5000 ms is kept; an onFailure that is not a function is ignored.
     * A timeout or any other failure of the wait never throws to the script: it calls onFailure if
     * one was given and otherwise returns quietly.
     */
    public void waitForElement(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            // The constructor takes whole seconds, and toSeconds truncates: 1500 ms gives 1 s and
            // 500 ms gives 0 s. withTimeout then sets the exact millisecond limit, so 1500 ms
            // really waits up to 1.5 s.
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            // Presence means the element is in the DOM; it need not be visible.
            wait.until(ExpectedConditions.presenceOfElementLocated(
                    By.cssSelector(selector)));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                // The callback is invoked with a null this and no arguments, so it learns nothing
                // about the cause.
                onFailure.call(null);
            }
        }
    }

    /**
     * Same arguments and failure handling as waitForElement, but waits until the element is
     * displayed and not just present.
     */
    public void waitForElementVisible(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.visibilityOfElementLocated(
                    By.cssSelector(selector)));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Arguments shift by one: (selector, text, timeout, onFailure). The condition checks that the
     * located element's text contains the given string.
     */
    public void waitForElementVisibleWithText(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        Object textObj = ScriptUtils.getArg(1, args);
        if (textObj == null | !(textObj instanceof String)) {
            throw new RuntimeException("Please include a valid value for the second parameter");
        }

        String selector = (String) selectorObj;
        String text = (String) textObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(2, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(3, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            // Same condition that waitForTextInElement uses.
            wait.until(ExpectedConditions.textToBePresentInElementLocated(
                    By.cssSelector(selector), text));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Same arguments as waitForElement. The condition succeeds when the element is hidden or
     * absent from the page.
     */
    public void waitForElementInvisible(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.invisibilityOfElementLocated(
                    By.cssSelector(selector)));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Arguments are (selector, text, timeout, onFailure). The condition succeeds when no element
     * with that selector shows the given text.
     */
    public void waitForElementInvisibleWithText(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        Object textObj = ScriptUtils.getArg(1, args);
        if (textObj == null | !(textObj instanceof String)) {
            throw new RuntimeException("Please include a valid value for the second parameter");
        }

        String selector = (String) selectorObj;
        String text = (String) textObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(2, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(3, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.invisibilityOfElementWithText(
                    By.cssSelector(selector), text));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Same arguments as waitForElement. If nothing matches when the call starts, it returns at
     * once without waiting. Otherwise it waits until the element found now becomes stale, that is,
     * detached from the DOM, even if another element with the same selector has replaced it.
     */
    public void waitForElementGone(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        if (!elementExists(selector)) {
            return;
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            // stalenessOf tracks one element instance rather than the selector, which is why the
            // current element is looked up here.
            wait.until(ExpectedConditions.stalenessOf(
                    ((WebElementObject) getElement(selector)).original()));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Same arguments as waitForElement. Clickable means visible and enabled.
     */
    public void waitForElementClickable(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.elementToBeClickable(
                    By.cssSelector(selector)));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Same arguments as waitForElement, for checkboxes, radio buttons and options.
     */
    public void waitForElementSelected(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.elementToBeSelected(
                    By.cssSelector(selector)));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Arguments are (selector, expected selected state, timeout, onFailure). The state must be a
     * real Boolean so that the cast below can unbox it.
     */
    public void waitForElementSelectedState(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        Object selectedObj = ScriptUtils.getArg(1, args);
        if (selectedObj == null | !(selectedObj instanceof Boolean)) {
            throw new RuntimeException("Please include a valid boolean value for the second parameter");
        }

        boolean selected = (boolean) selectedObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(2, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(3, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.elementSelectionStateToBe(
                    By.cssSelector(selector), selected));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Waits for an exact title match; use waitForTitleContains for a substring.
     */
    public void waitForTitle(Object... args) {
        checkClosed();
        Object titleObj = ScriptUtils.getArg(0, args);
        if (titleObj == null | !(titleObj instanceof String)) {
            throw new RuntimeException("Please include a valid string as the first parameter");
        }

        String title = (String) titleObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.titleIs(title));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Succeeds as soon as the title contains the string; the match is case-sensitive.
     */
    public void waitForTitleContains(Object... args) {
        checkClosed();
        Object titleObj = ScriptUtils.getArg(0, args);
        if (titleObj == null | !(titleObj instanceof String)) {
            throw new RuntimeException("Please include a valid string as the first parameter");
        }

        String title = (String) titleObj;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(1, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(2, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.titleContains(title));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Searches the whole body. Arguments are (text, timeout, onFailure).
     */
    public void waitForText(Object... args) {
        checkClosed();
        // Inserts "body" at index 0, so ("Done", 2000) becomes ("body", "Done", 2000) for
        // waitForTextInElement.
        waitForTextInElement(ArrayUtils.add(args, 0, "body"));
    }

    /**
     * Arguments are (selector, text, timeout, onFailure). The condition checks that the element's
     * visible text contains the string.
     */
    public void waitForTextInElement(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        Object textObject = ScriptUtils.getArg(1, args);
        if (textObject == null | !(textObject instanceof String)) {
            throw new RuntimeException("Please include a valid string value for the second parameter");
        }

        String text = (String) textObject;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(2, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(3, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.textToBePresentInElementLocated(
                    By.cssSelector(selector), text));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Like waitForTextInElement, but matches against the element's value attribute, which suits
     * input fields.
     */
    public void waitForTextInElementValue(Object... args) {
        checkClosed();
        Object selectorObj = ScriptUtils.getArg(0, args);
        if (selectorObj == null | !(selectorObj instanceof String)) {
            throw new RuntimeException("Please include a valid selector as the first parameter");
        }

        String selector = (String) selectorObj;

        Object textObject = ScriptUtils.getArg(1, args);
        if (textObject == null | !(textObject instanceof String)) {
            throw new RuntimeException("Please include a valid string value for the second parameter");
        }

        String text = (String) textObject;

        long timeout = 5000;

        JSObject onFailure = null;

        Object timeoutArg = ScriptUtils.getArg(2, args);
        if (timeoutArg != null && timeoutArg instanceof Number) {
            Number newTimeout = (Number) timeoutArg;
            if (newTimeout.longValue() <= 0) {
                throw new RuntimeException("timeout must be greater than 0");
            }
            timeout = newTimeout.longValue();
        }

        Object onFailureArg = ScriptUtils.getArg(3, args);
        if (onFailureArg != null && onFailureArg instanceof JSObject) {
            JSObject newOnFailure = (JSObject) onFailureArg;
            if (newOnFailure.isFunction()) {
                onFailure = newOnFailure;
            }
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(timeout));
            wait.withTimeout(timeout, TimeUnit.MILLISECONDS);
            wait.until(ExpectedConditions.textToBePresentInElementValue(
                    By.cssSelector(selector), text));
        } catch (Exception e) {
            if (onFailure != null && onFailure.isFunction()) {
                onFailure.call(null);
            }
        }
    }

    /**
     * Selenium signals a missing alert by throwing, so with no alert open this call throws to the
     * script; it does not reach the null check.
     */
    public void dismissAlert(Object... args) {
        checkClosed();
        Alert alert = driver.switchTo().alert();
        if (alert != null) {
            alert.dismiss();
        }
    }

    public void acceptAlert(Object... args) {
        checkClosed();
        Alert alert = driver.switchTo().alert();
        if (alert != null) {
            alert.accept();
        }
    }

    /**
     * Gives "" only if the driver hands back a null alert; a missing alert throws as in
     * dismissAlert.
     */
    public Object getAlertText(Object... args) {
        checkClosed();
        Alert alert = driver.switchTo().alert();
        if (alert != null) {
            return alert.getText();
        }
        return "";
    }

    /**
     * The function receives no callback parameter. It reports its result by calling asyncCallback,
     * which the wrapper below declares in the enclosing scope.
     */
    public Object executeAsyncJavaScript(JSObject script, Object... args) {
        return executeJavaScript(true, script, args);
    }

    public Object executeJavaScript(JSObject script, Object... args) {
        return executeJavaScript(false, script, args);
    }

    /**
     * Only script functions are run; any other value returns null. The function's source from
     * toString() is wrapped as an immediate call, for example function(){ return document.title; }
     * becomes "return (function(){ return document.title; })();", so the page's return value flows
     * back through convertObject.
     */
    private Object executeJavaScript(boolean async, JSObject script, Object... args) {
        checkClosed();
        if (script.isFunction()) {
            String mScript = "return (" + script.toString() + ")();";
            JavascriptExecutor js = (JavascriptExecutor) driver;
            boolean executeOnPhantomJS = false;
            if (args.length > 0) {
                // A trailing "_executeOnPhantomJS" marker is accepted only from admin users and is
                // stripped, so it never reaches the page. It runs the script through
                // executePhantomJS only for a synchronous call on a PhantomJSDriver; elsewhere the
                // marker is simply removed.
                if (args[args.length - 1].equals("_executeOnPhantomJS")) {
                    if (!context.getUser().admin) {
                        throw new RuntimeException("_executeOnPhantomJS can only be used by an admin account.");
                    }

                    args = ArrayUtils.remove(args, args.length - 1);
                    executeOnPhantomJS = true;
                }
            }
            try {
                Object object;
                if (async) {
                    // Selenium appends the completion callback as the last argument of an async
                    // script; this prefix binds it to asyncCallback before the wrapped function
                    // runs.
                    String asyncScript = "var asyncCallback = arguments[arguments.length - 1];\n\n" + mScript;
                    object = js.executeAsyncScript(asyncScript, args);
                } else {
                    if (driver instanceof PhantomJSDriver && executeOnPhantomJS) {
                        object = ((PhantomJSDriver) driver).executePhantomJS(mScript, args);
                    } else {
                        object = js.executeScript(mScript, args);
                    }
                }
                return convertObject(object);
            } catch (Exception e) {
                // Any script or driver error reaches the caller wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * The timeout is in milliseconds and stays on the driver. Afterwards every lookup, including
     * those in getElement and elementExists, can block up to that long before reporting no match.
     */
    public void setImplicitWaitTimeout(Object... args) {
        checkClosed();
        Object timeoutArg = ScriptUtils.getArg(0, args);
        if (timeoutArg == null || !(timeoutArg instanceof Number)) {
            throw new RuntimeException("In order to use setImplicitWaitTimeout you must pass a valid timeout as the first argument");
        }
        long timeout = ((Number) timeoutArg).longValue();
        driver.manage().timeouts().implicitlyWait(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * The optional first argument, when it is a Boolean true, marks the screenshot as temporary.
     * The PNG is stored under the /webdriver/screenshots/ alias, owned by the current user, and
     * returned as a file wrapper.
     */
    public Object screenshot(Object... args) {
        checkClosed();
        if (!(driver instanceof TakesScreenshot)) {
            throw new RuntimeException("The driver you have chose does not support screenshots.");
        }

        VirtualFile screenshotFile = new VirtualFile();
        screenshotFile.name = "scr" + Token.generateToken().toString() + ".png";
        screenshotFile.pathAlias = "/webdriver/screenshots/";
        screenshotFile.type = "image/png";
        screenshotFile.userToken = context.getUser().token();

        boolean temporary = false;
        Object temporaryArg = ScriptUtils.getArg(0, args);
        if (temporaryArg != null && temporaryArg instanceof Boolean) {
            temporary = (boolean) temporaryArg;
        }

        // The image is captured before the file record is created, so a capture failure leaves no
        // empty file behind.
        byte[] screenshotData = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);

        // The record that putUserFile returns is used for writing the data and for any later
        // deletion.
        screenshotFile = VirtualFileSystem.putUserFile(context.getUser(), screenshotFile);
        VirtualFileSystem.writeFileData(screenshotFile, screenshotData);

        if (temporary) {
            // The lambda needs an effectively final variable, and screenshotFile is reassigned
            // above.
            VirtualFile finalScreenshotFile = screenshotFile;
            // Temporary screenshots are deleted after 15 minutes
            cluster().async().setTimer(TimeUnit.MINUTES.toMillis(15), event -> {
                VirtualFileSystem.deleteUserFile(context.getUser(), finalScreenshotFile);
            });
        }

        return new FileSystemObject.VirtualFileWrapper(screenshotFile);
    }

    /**
     * Returns null when no argument is given, when the converted argument is not a String, or when
     * no cookie has that name. Otherwise it builds an object with only the non-null fields:
     * "expires" as epoch milliseconds, while "secure" and "httpOnly" are always present.
     */
    public Object getCookie(Object... args) {
        checkClosed();
        if (args.length > 0) {
            Object decoded = ScriptUtils.toJava(args[0]);
            if (decoded instanceof String) {
                String cookieName = (String) decoded;
                Cookie cookie = driver.manage().getCookieNamed(cookieName);
                if (cookie != null) {
                    JsonObject newCookie = new JsonObject();
                    if (cookie.getName() != null) {
                        newCookie.putValue("name", cookie.getName());
                    }
                    if (cookie.getValue() != null) {
                        newCookie.putValue("value", cookie.getValue());
                    }
                    if (cookie.getDomain() != null) {
                        newCookie.putValue("domain", cookie.getDomain());
                    }
                    if (cookie.getExpiry() != null) {
                        newCookie.putValue("expires", cookie.getExpiry().getTime());
                    }
                    if (cookie.getPath() != null) {
                        newCookie.putValue("path", cookie.getPath());
                    }

                    newCookie.putValue("secure", cookie.isSecure());
                    newCookie.putValue("httpOnly", cookie.isHttpOnly());
                    return ScriptUtils.jsonToNative(newCookie);
                }
            }
        }
        return null;
    }

    /**
     * Collects into a HashSet, so the resulting array does not keep the driver's cookie order.
     */
    public Object[] getCookies() {
        checkClosed();
        Collection<Object> cookies = new HashSet<>();
        for (Cookie cookie : driver.manage().getCookies()) {
            JsonObject newCookie = new JsonObject();
            if (cookie.getName() != null) {
                newCookie.putValue("name", cookie.getName());
            }
            if (cookie.getValue() != null) {
                newCookie.putValue("value", cookie.getValue());
            }
            if (cookie.getDomain() != null) {
                newCookie.putValue("domain", cookie.getDomain());
            }
            if (cookie.getExpiry() != null) {
                newCookie.putValue("expires", cookie.getExpiry().getTime());
            }
            if (cookie.getPath() != null) {
                newCookie.putValue("path", cookie.getPath());
            }

            newCookie.putValue("secure", cookie.isSecure());
            newCookie.putValue("httpOnly", cookie.isHttpOnly());
            cookies.add(ScriptUtils.jsonToNative(newCookie));
        }
        return cookies.toArray();
    }

    /**
     * Returns true whenever a string name was given, whether or not a cookie with that name
     * existed.
     */
    public Object deleteCookie(Object... args) {
        checkClosed();
        if (args.length > 0) {
            Object decoded = ScriptUtils.toJava(args[0]);
            if (decoded instanceof String) {
                String cookieName = (String) decoded;
                driver.manage().deleteCookieNamed(cookieName);
                return true;
            }
        }
        return false;
    }

    public Object deleteAllCookies() {
        checkClosed();
        driver.manage().deleteAllCookies();
        return true;
    }

    /**
     * Needs an object with "name" and "value"; otherwise it returns false and adds nothing. It
     * reads the same field names that getCookie produces, so a cookie read there can be passed
     * back here. "path" defaults to "/", "secure" and "httpOnly" default to false, and "expires"
     * in epoch milliseconds is optional.
     */
    public Object addCookie(Object... args) {
        checkClosed();
        if (args.length > 0) {
            Object decoded = ScriptUtils.toJava(args[0], false);
            if (decoded instanceof JsonObject) {
                JsonObject cookieData = (JsonObject) decoded;
                if (cookieData.containsField("name") && cookieData.containsField("value")) {
                    String name = cookieData.getString("name");
                    String value = cookieData.getString("value");
                    String path = cookieData.getString("path", "/");
                    String domain = cookieData.getString("domain", null);
                    boolean secure = cookieData.getBoolean("secure", false);
                    boolean httpOnly = cookieData.getBoolean("httpOnly", false);
                    Long expires = cookieData.getLong("expires");
                    Cookie cookie = new Cookie(name, value, domain, path, expires == null ? null : new Date(expires), secure, httpOnly);
                    driver.manage().addCookie(cookie);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does not call checkClosed, so it still returns the driver object after close().
     */
    public Object getDriver() {
        return driver;
    }

    /**
     * Converts page results recursively. Maps become JSON strings rather than objects, lists are
     * rebuilt element by element, and WebElements are wrapped. For example, a page result [{a:1}]
     * comes back as a list holding the string {"a":1}.
     */
    private Object convertObject(Object object) {
        object = ScriptUtils.toJava(object, false);

        if (object instanceof Map) {
            return Json.encode(object);
        } else if (object instanceof List) {
            List list = (List) object;
            List<Object> convertedList = new ArrayList<>();

            for (Object listObject : list) {
                convertedList.add(convertObject(listObject));
            }

            return convertedList;
        } else if (object instanceof WebElement) {
            return new WebElementObject((WebElement) object, driver);
        }

        return object;
    }

    /**
     * Called at the start of most public methods, so any use after close() fails with one message.
     */
    private void checkClosed() {
        if (closed) {
            throw new RuntimeException("You have already called close() on this WebDriver instance.");
        }
    }

    /**
     * Calling it again has no effect. The first call quits the browser, lowers the job's counter
     * so a new browser may be created under the quota, and marks this instance closed so cleanup()
     * skips a second quit.
     */
    public void close() {
        if (closed) {
            return;
        }
        driver.quit();
        Job job = context.getJob();
        browsersPerJob.put(job.token(), browsersPerJob.get(job.token()) - 1);
        closed = true;
    }

    @Override
    public String toString() {
        // checkUrl puts this text into its error message.
        return "[object WebDriver]";
    }
}
