/*
 * Exercises the browser object that job scripts get, end to end: each test builds a script that
 * creates a browser, opens a page on the test host, and prints values that are compared with one
 * exact expected string. start() sets up the job test environment, plants a phantomjs binary path
 * in the live raw config before any browser exists, and probes the host so that the class fails or
 * is skipped early when the host is unreachable. browse() puts the creation and opening of d in
 * front of every script, runs it as one account through JobScriptTest.run, and requires the job's
 * success flag before returning the printed output.
 */
package garveto.core.services.job;

import garveto.core.TestServer;
import garveto.core.data.Job;
import garveto.core.data.UserData;
import garveto.core.services.job.JobScriptTest.Ran;

import io.jsync.json.JsonObject;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import static garveto.core.services.job.JobScriptTest.job;
import static garveto.core.services.job.JobScriptTest.run;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The WebDriver script object (HtmlUnit) in jobs, against the pages of src/test/resources/webdriver
 * that the test host, made by .ci/testhost in a network namespace, serves.
 */
class WebDriverTest {
    /**
     * HOST and WEB build every page URL and the cookie domain used in the expectations below.
     */
    private static final String HOST = "198.51.100.74";
    private static final String WEB = "http://" + HOST + ":8000/";

    @BeforeAll
    static void start() throws Exception {
        // The job test environment is set up first; the lines after it only change the config of
        // the running server and probe the network.
        JobScriptTest.start();
        // Read by WebDriverObject's static set-up, which runs with the first browser.
        TestServer.start().cluster().config().rawConfig().getObject("garveto").getObject("core").putObject("script",
                new JsonObject().putObject("webdriver", new JsonObject().putString("phantomjs_bin", "/nowhere/phantomjs")));
        // The host side of the veth pair is looked for first, so that nothing is sent off this
        // machine when the host is missing.
        try (Socket socket = new Socket()) {
            // If the interface gweb0 is absent or lacks the host-side address, an exception is
            // thrown before any connect, and the catch below reports the host as missing.
            NetworkInterface side = NetworkInterface.getByName("gweb0");
            if (side == null || side.inetAddresses().noneMatch(a -> a.getHostAddress().equals("198.51.100.73"))) {
                throw new IllegalStateException("no veth gweb0 with 198.51.100.73");
            }
            // A refused connection or a 2000 ms timeout also lands in the catch;
            // try-with-resources closes the socket in every case.
            socket.connect(new InetSocketAddress(HOST, 8000), 2000);
        } catch (Exception e) {
            // The exception text is appended so the cause shows; called from @BeforeAll, an abort
            // here skips every test of the class.
            need(false, "The test host " + WEB + " is missing: run `bash .ci/testhost` as root (" + e + ")");
        }
    }

    /**
     * Fails under CI, and skips elsewhere, with the message when there is false.
     */
    static void need(boolean there, String missing) {
        if (!there) {
            // When the environment variable CI equals "true", assertNotEquals fails with the
            // message and abort is never reached; otherwise the check passes, the message goes to
            // stderr and Assumptions.abort marks the test as skipped.
            assertNotEquals("true", System.getenv("CI"), missing);
            System.err.println("Skipping: " + missing);
            Assumptions.abort(missing);
        }
    }

    /**
     * Runs the script as alice with d, a browser on page (of the test host), and returns what it
     * printed.
     */
    static String browse(String page, String script) throws Exception {
        // page is placed inside single quotes in the generated script without escaping, so it must
        // be a plain relative path with no quote in it.
        Ran ran = run("alice", "var d = WebDriver.create(); d.open('" + WEB + page + "');\n" + script);
        // The message supplier runs only on failure and shows the job's output and results.
        assertTrue(ran.job().results.getBoolean("success"), () -> ran.out() + ran.job().results);
        return ran.out();
    }

    @Test
    void aPageOpensWithItsUrlTitleAndSource() throws Exception {
        // Three print lines: the full URL, the page title, and whether the source contains the
        // list markup.
        assertEquals(WEB + "index.html\nGarveto page\ntrue\n",
                browse("index.html", "print(d.url()); print(d.title()); print(d.source().indexOf('<ul id=\"list\">') > 0);"));
    }

    @Test
    void aConfigWithoutAKnownDriverGetsHtmlUnit() throws Exception {
        // Both configs, one with only a user agent and one with a driver value the test treats as
        // unknown, still give a browser that loads d's page, so the title is printed twice.
        assertEquals("Garveto page\nGarveto page\n", browse("index.html", "[{userAgent: 'x'}, {driver: 'firefox'}].forEach(function(c) {"
                + "  var o = WebDriver.create(c); o.open(d.url()); print(o.title()); o.close(); });"));
    }

    @Test
    void elementsAreFoundAndUsed() throws Exception {
        // Prints three lines: element lookups and interactions, the single and multiple select
        // boxes, and the title and URL after the form is submitted.
        String out = browse("index.html", "var out = [];"
                + "out.push(d.elementExists('#list'), d.elementExists('#none'), d.getElement('#none'), d.getElements('li').length);"
                + "var h = d.getElement('#head'); out.push(h.text(), h.tagName(), h.getCssValue('color'), h.innerHTML(), h.outerHTML());"
                + "var li = d.getElements('#list li'); out.push(li[1].text(), li[1].parent().tagName(), d.getElement('#list').children().text());"
                + "var form = d.getElement('#form'); out.push(form.getElements('option').length, form.elementExists('#list'), form.getElement('#off').value());"
                + "var name = d.getElement('#name'); out.push(name.value(), name.getAttribute('name')); name.sendKeys('ed'); out.push(name.value());"
                + "name.clear(); out.push(name.value()); name.setValue('typed'); out.push(name.value());"
                + "out.push(d.getElement('#hidden').visible(), h.visible(), d.getElement('#off').enabled(), name.enabled());"
                + "var check = d.getElement('#check'); out.push(check.selected()); check.click(); out.push(check.selected());"
                + "var count = d.getElement('#count'); count.click(); out.push(count.text(), h.getSize().width > 0 && h.getLocation().x >= 0);"
                + "print(out.join('|'));"
                + "var c = d.getElement('#color'); function picked() { return c.getSelectedOption().text(); }"
                + "out = [c.getOptions().length, picked()]; c.selectValue('b'); out.push(picked()); c.selectIndex(0); out.push(picked());"
                + "c.selectVisibleText('Green'); out.push(picked());"
                + "var m = d.getElement('#many'); function all() { return Java.from(m.getOptions()).filter(function(o) { return o.selected(); })"
                + "  .map(function(o) { return o.text(); }).join('+'); }"
                + "m.deselectValue('1'); out.push(all()); m.selectIndex(2); m.deselectIndex(1); out.push(all());"
                + "m.selectValue('1'); m.deselectText('Three'); out.push(all()); m.deselectAll(); out.push(all());"
                + "print(out.join('|')); name.submit(); print(d.title() + ' ' + d.url());");
        // Trace: getElement on a missing element gives null, which join turns into an empty field
        // between false and 3; the text field goes from "start" to "started" (sendKeys appends),
        // "" after clear and "typed" after setValue; the submitted query string carries the name,
        // check and color values.
        assertEquals("true|false||3|Hello there|h1|rgba(255, 0, 0, 1)|Hello <b>there</b>|<h1 id=\"head\" style=\"color: red\">Hello <b>there</b></h1>"
                + "|b|ul|a|6|false|off|start|name|started||typed|false|true|false|true|false|true|clicked|true\n"
                + "3|Green|Blue|Red|Green|Two|Three|One|\n"
                + "Done " + WEB + "done.html?name=typed&check=on&color=g\n", out);
    }

    @Test
    void framesAreEnteredAndLeft() throws Exception {
        // The message is cut down to the part from "Cannot" on, so only the driver's own wording
        // is compared.
        assertEquals("outer|submitted|outer|top|Cannot call switchTo on the element \"#nothing\" because it does not exist.\n",
                browse("frames.html", "var out = []; function where(s) { out.push(d.getElement(s).text()); }"
                        + "d.switchToFrame('#outer'); where('#where'); d.switchToFrame('#inner'); where('#done');"
                        + "d.switchToParentFrame(); where('#where'); d.switchToDefaultFrame(); where('#where');"
                        + "try { d.switchToFrame('#nothing'); } catch (e) { out.push(e.message.replace(/.*: Cannot/, 'Cannot')); }"
                        + "print(out.join('|'));"));
    }

    @Test
    void waitsEndOnTheirConditionOrCallOnFailure() throws Exception {
        // The page removes #gone, shows #hidden, checks #box, adds #late and retitles itself after 300 ms.
        String out = browse("waits.html", "var failed = []; function fail(name) { return function() { failed.push(name); }; }"
                + "d.waitForElementGone('#gone', 3000, fail('gone')); d.waitForElement('#late', 3000, fail('element'));"
                + "d.waitForElementVisible('#hidden', 3000, fail('visible')); d.waitForTitle('Ready', 3000, fail('title'));"
                + "d.waitForTitleContains('Rea', 3000, fail('titleContains')); d.waitForTextInElement('#late', 'arrived', 3000, fail('text'));"
                + "d.waitForText('arrived', 3000, fail('body')); d.waitForElementSelected('#box', 3000, fail('selected'));"
                + "d.waitForElementSelectedState('#box', true, 3000, fail('state')); d.waitForElementClickable('#box', 3000, fail('clickable'));"
                + "d.waitForElementVisibleWithText('#hidden', 'shown', 3000, fail('visibleText'));"
                + "d.waitForElementInvisible('#missing', 1000, fail('invisible')); d.waitForTextInElementValue('#box', 'on', 1000, fail('value'));"
                + "d.waitForElementInvisibleWithText('#hidden', 'other', 1000, fail('invisibleText'));"
                + "var t = Date.now(); d.waitForElement('#never', 1000, fail('never')); d.waitForTitle('Other', 1000, fail('otherTitle'));"
                + "print(failed.join() + ' ' + (Date.now() - t >= 2000)); try { d.waitForElement('#late', 0); } catch (e) { print(e.message); }");
        // The first eleven waits meet their condition after the page change and call no callback,
        // and the three 1000 ms waits are met as well; only #never and the title 'Other' time out,
        // push their names and together take at least 2000 ms, while a zero timeout throws instead
        // of waiting.
        assertEquals("never,otherTitle true\nFailed to call the method waitForElement: timeout must be greater than 0\n", out);
    }

    @Test
    void javaScriptResultsAreConverted() throws Exception {
        // Expected: a string and a number joined; a page array with an element inside it that
        // still answers tagName(); an object printed as JSON; an element result that supports
        // children(); the value passed to asyncCallback; and the two extra arguments 'a' and 2.
        assertEquals("Garveto page 42\n3 two h1\n{\"a\":1,\"b\":[2]}\na\nnow\na,2\n",
                browse("index.html", "print(d.executeJavaScript(function() { return document.title; }) + ' ' + d.executeJavaScript(function() { return 6 * 7; }));"
                        + "var l = d.executeJavaScript(function() { return [1, 'two', document.getElementById('head')]; }); print(l.length + ' ' + l[1] + ' ' + l[2].tagName());"
                        + "print(d.executeJavaScript(function() { return {a: 1, b: [2]}; }));"
                        + "print(d.executeJavaScript(function() { return document.getElementById('list'); }).children().text());"
                        + "print(d.executeAsyncJavaScript(function() { asyncCallback('now'); }));"
                        // the arguments after the function, and only those, reach the page script that calls it
                        + "print(d.executeJavaScript(function() { return [].slice.call(arguments.callee.caller.arguments).join(); }, 'a', 2));"));
    }

    @Test
    void alertsAreReadAcceptedAndDismissed() throws Exception {
        // The first alert is read and accepted; the second click opens another one that
        // dismissAlert closes, so getAlertText then throws and the regex keeps only "No alert was
        // present".
        assertEquals("Careful\nNo alert was present\n", browse("alert.html", "var warn = d.getElement('#warn');"
                + "warn.click(); print(d.getAlertText()); d.acceptAlert(); warn.click(); d.dismissAlert();"
                + "try { d.getAlertText(); } catch (e) { print(e.message.replace(/.*: (No alert was present)[^]*/, '$1')); }"));
    }

    @Test
    void cookiesAreAddedReadAndDeleted() throws Exception {
        // addCookie returns true for a name with a value and false without one; the cookie whose
        // expiry lies in the past is not listed, so getCookies names only flavour and size.
        String out = browse("index.html", "print(d.addCookie({name: 'flavour', value: 'oat'}) + ' ' + d.addCookie({name: 'no value'}));"
                + "d.addCookie({name: 'size', value: 'big', expires: new Date().getTime() + 3600000, path: '/'});"
                + "d.addCookie({name: 'old', value: 'x', expires: new Date().getTime() - 1000});"
                + "print(JSON.stringify(d.getCookie('flavour'))); print(d.getCookie('size').expires > Date.now());"
                + "print(d.getCookies().map(function(c) { return c.name; }).sort().join());"
                + "print(d.deleteCookie('flavour') + ' ' + d.getCookie('flavour') + ' ' + d.getCookies().length);"
                + "print(d.deleteAllCookies() + ' ' + d.getCookies().length);");
        // getCookie gives a plain object with domain set to HOST and path "/"; after flavour is
        // deleted getCookie returns null and one cookie remains, and deleteAllCookies leaves none.
        assertEquals("true false\n{\"name\":\"flavour\",\"value\":\"oat\",\"domain\":\"" + HOST + "\",\"path\":\"/\",\"secure\":false,\"httpOnly\":false}\n"
                + "true\nflavour,size\ntrue null 1\ntrue 0\n", out);
    }

    @Test
    void implicitWaitScreenshotAndClose() throws Exception {
        // The first lookup of a missing element is timed before the implicit wait is set and must
        // take under 600 ms; after setImplicitWaitTimeout(600) the same lookup still returns null,
        // but only after at least 600 ms.
        String out = browse("index.html", "var t = Date.now(); d.getElement('#none'); var quick = Date.now() - t;"
                + "d.setImplicitWaitTimeout(600); t = Date.now(); print(d.getElement('#none') + ' ' + (quick < 600) + ' ' + (Date.now() - t >= 600));"
                + "try { d.screenshot(); } catch (e) { print(e.message); }"
                + "d.close(); try { d.title(); } catch (e) { print(e.message); }");
        // Screenshots are not supported by this driver, and any call after close() throws.
        assertEquals("null true true\nFailed to call the method screenshot: The driver you have chose does not support screenshots.\n"
                + "Failed to call the method title: You have already called close() on this WebDriver instance.\n", out);
    }

    @Test
    void localUrlsLiteJobsAndTooManyBrowsersAreRefused() throws Exception {
        // Each of the four loopback, private or unspecified URLs is refused by open, and d keeps
        // the page it had, as the final print of d.url() shows.
        String out = browse("index.html", "['http://127.0.0.1:8000/', 'http://localhost/', 'http://192.168.1.1/', 'http://0.0.0.0/'].forEach(function(url) {"
                + "  try { d.open(url); } catch (e) { print(e.message); } });"
                + "try { WebDriver.create({driver: 'remote', remoteUrl: 'http://127.0.0.1:4444/wd/hub'}); } catch (e) { print(e.message.replace('java.lang.RuntimeException: ', '')); }"
                + "print(d.url());");
        String local = "Local addresses or loopback address are not supported by [object WebDriver]\n";
        // The remote driver with a loopback URL yields the experimental warning followed by the
        // same local-address refusal, with the exception class prefix removed.
        assertEquals(("Failed to call the method open: " + local).repeat(4) + "Warning: The remote webdriver is experimental.\n" + local + WEB + "index.html\n", out);

        // A lite job may not create a browser at all; the refusal shows up in the job's error, not
        // in its printed output.
        Job lite = job("alice", "WebDriver.create();");
        lite.lite = true;
        assertTrue(run(lite).error().contains("Lite jobs are not allowed to access the WebDriver module."));

        // With max_browsers 1, creating b after a's double close shows the slot was freed, the
        // create while b is open is refused, and after b.close() a fresh browser opens, so
        // "reopened" ends the output.
        UserData.setMeta(UserData.createUser("browsers", "pw"), "max_browsers", 1);
        // A refused browser takes no place, and a second close() frees none.
        Ran ran = run("browsers", "var a = WebDriver.create(); a.close(); a.close(); var b = WebDriver.create();"
                + "try { WebDriver.create(); } catch (e) { print(e.message); } b.close(); WebDriver.create().close(); print('reopened');");
        assertTrue(ran.out().contains("You have reached the maximum number of allowed WebDriver objects for a job. 1 is the maximum"), ran.out());
        assertTrue(ran.out().endsWith("reopened\n"), ran.out());
        // The phantomjs driver uses the binary path planted in start(), so its error names that
        // path.
        assertTrue(run("alice", "WebDriver.create({driver: 'phantomjs'});").error().contains("/nowhere/phantomjs"), "the config's phantomjs_bin");
    }
}
