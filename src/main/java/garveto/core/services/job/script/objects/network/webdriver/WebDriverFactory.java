/*
 * Declares how a WebDriver is obtained for a given driver type string and desired capabilities.
 */
package garveto.core.services.job.script.objects.network.webdriver;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public interface WebDriverFactory {
	WebDriver getDriver(String type, DesiredCapabilities desiredCapabilities);
}
