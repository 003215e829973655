/*
 * Wraps a Selenium WebElement together with the WebDriver that found it, so scripts can read an
 * element's text, HTML, attributes, state, size and location, type into it, click it, and work
 * with select lists. Lookups such as parent, children, getElement, getElements and getOptions wrap
 * their results in new WebElementObjects that carry the same driver. Script arguments arrive as
 * varargs and are read with ScriptUtils.getArg; methods that need a string or number throw
 * RuntimeException when the first argument is missing or of the wrong type. Most lookups catch
 * failures and return null or an empty array instead of throwing.
 */
package garveto.core.services.job.script.objects.network.webdriver;

import garveto.core.services.job.script.ScriptUtils;

import io.jsync.json.JsonObject;

import java.util.LinkedList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.UnexpectedTagNameException;

public class WebElementObject {
	private WebElement element;
	/**
	 * The driver runs JavaScript for source() and innerHTML(), and is passed on to every wrapper
	 * created from this element.
	 */
	private WebDriver driver;

	public WebElementObject(WebElement element, WebDriver driver) {
		this.element = element;
		this.driver = driver;
	}

	/**
	 * Gives code in this package or in subclasses access to the raw WebElement.
	 */
	protected WebElement original() {
		return element;
	}

	public String text(Object... args) {
		return element.getText();
	}

	public String tagName(Object... args) {
		return element.getTagName();
	}

	/**
	 * When the driver can run scripts, outerHTML is read from the live DOM with JavaScript;
	 * otherwise it comes from the element's outerHTML attribute.
	 */
	public String source(Object... args) {
		if (driver instanceof JavascriptExecutor) {
			return (String) ((JavascriptExecutor) driver).executeScript("return arguments[0].outerHTML", element);
		} else {
			return element.getAttribute("outerHTML");
		}
	}

	public String innerHTML(Object... args) {
		if (driver instanceof JavascriptExecutor) {
			return (String) ((JavascriptExecutor) driver).executeScript("return arguments[0].innerHTML", element);
		}
		return element.getAttribute("innerHTML");
	}

	public String outerHTML(Object... args) {
		return source();
	}

	public boolean visible(Object... ignored) {
		return element.isDisplayed();
	}

	public boolean enabled(Object... ignored) {
		return element.isEnabled();
	}

	public boolean selected(Object... ignored) {
		return element.isSelected();
	}

	/**
	 * Falls back to the visible text when the value attribute is null or empty, so a paragraph
	 * with text "Hi" and no value attribute returns "Hi".
	 */
	public String value(Object... args) {
		if (getAttribute("value") == null || getAttribute("value").equals(""))
			return text();
		return getAttribute("value");
	}

	/**
	 * Goes through sendKeys without clearing first, so the typed text is appended to any existing
	 * content.
	 */
	public void setValue(Object... args) {
		Object valueArg = ScriptUtils.getArg(0, args);

		if (valueArg == null | !(valueArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of setValue");
		}

		sendKeys((String) valueArg);
	}

	public void clear(Object... ignored) {
		element.clear();
	}

	public void click(Object... ignored) {
		element.click();
	}

	public void submit(Object... args) {
		element.submit();
	}

	/**
	 * The XPath ".." selects the parent node; if the lookup fails, for example on the root
	 * element, the exception is caught and null is returned.
	 */
	public WebElementObject parent(Object... empty) {
		try {
			WebElement elm = element.findElement(By.xpath(".."));
			return new WebElementObject(elm, driver);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns only the first child element, because findElement picks a single match; with no
	 * child the lookup throws, and that exception is turned into null.
	 */
	public WebElementObject children(Object... empty) {
		try {
			WebElement elm = element.findElement(By.xpath("child::*"));
			if (elm == null)
				return null;
			else
				return new WebElementObject(elm, driver);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns whatever Selenium reports for the named attribute, which can be null when the
	 * attribute is absent; value() relies on this.
	 */
	public String getAttribute(Object... args) {
		Object nameArg = ScriptUtils.getArg(0, args);

		if (nameArg == null | !(nameArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of getAttribute");
		}
		return element.getAttribute((String) nameArg);
	}

	public String getCssValue(Object... args) {
		Object propertyArg = ScriptUtils.getArg(0, args);

		if (propertyArg == null | !(propertyArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of getCssValue");
		}
		return element.getCssValue((String) propertyArg);
	}

	/**
	 * Select throws for an element that is not a select list, and that is caught here so the
	 * script gets an empty array.
	 */
	public WebElementObject[] getOptions(Object... empty) {
		try {
			List<WebElement> elements = new Select(element).getOptions();
			List<WebElementObject> webElementObjects = new LinkedList<WebElementObject>();
			for (WebElement element : elements) {
				webElementObjects.add(new WebElementObject(element, driver));
			}
			return webElementObjects.toArray(new WebElementObject[webElementObjects.size()]);
		} catch (Exception e) {
			return new WebElementObject[0];
		}
	}

	/**
	 * Returns only the first selected option, or null when none is selected; here a non-select
	 * element makes the Select constructor throw out of this method.
	 */
	public WebElementObject getSelectedOption(Object... empty) {
		List<WebElement> elms = new Select(element).getAllSelectedOptions();
		if (!elms.isEmpty()) {
			return new WebElementObject(elms.get(0), driver);
		}
		return null;
	}

	public void selectValue(Object... args) {
		Object valueArg = ScriptUtils.getArg(0, args);

		if (valueArg == null | !(valueArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of selectValue");
		}

		try {
			new Select(element).selectByValue((String) valueArg);
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("selectValue can only be used on a select element");
		}
	}

	/**
	 * The index is zero-based and truncated to an int, so 1.7 selects the second option.
	 */
	public void selectIndex(Object... args) {
		Object indexArg = ScriptUtils.getArg(0, args);

		if (indexArg == null | !(indexArg instanceof Number)) {
			throw new RuntimeException("You must provide a valid number for the first parameter of selectIndex");
		}

		try {
			new Select(element).selectByIndex(((Number) indexArg).intValue());
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("selectIndex can only be used on a select element");
		}
	}

	public void selectVisibleText(Object... args) {
		Object textArg = ScriptUtils.getArg(0, args);

		if (textArg == null | !(textArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of selectVisibleText");
		}

		try {
			new Select(element).selectByVisibleText((String) textArg);
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("selectVisibleText can only be used on a select element");
		}
	}

	public void deselectAll(Object... args) {
		try {
			new Select(element).deselectAll();
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("deselectAll can only be used on a select element");
		}
	}

	public void deselectValue(Object... args) {
		Object valueArg = ScriptUtils.getArg(0, args);

		if (valueArg == null | !(valueArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of deselectValue");
		}
		try {
			new Select(element).deselectByValue((String) valueArg);
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("deselectValue can only be used on a select element");
		}
	}

	public void deselectIndex(Object... args) {
		Object indexArg = ScriptUtils.getArg(0, args);

		if (indexArg == null | !(indexArg instanceof Number)) {
			throw new RuntimeException("You must provide a valid number for the first parameter of deselectIndex");
		}

		try {
			new Select(element).deselectByIndex(((Number) indexArg).intValue());
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("deselectIndex can only be used on a select element");
		}
	}

	public void deselectText(Object... args) {
		Object textArg = ScriptUtils.getArg(0, args);

		if (textArg == null | !(textArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of deselectText");
		}
		try {
			new Select(element).deselectByVisibleText((String) textArg);
		} catch (UnexpectedTagNameException e) {
			throw new RuntimeException("deselectText can only be used on a select element");
		}
	}

	/**
	 * Only the first argument is typed; any further arguments are ignored.
	 */
	public void sendKeys(Object... args) {
		Object keysArg = ScriptUtils.getArg(0, args);

		if (keysArg == null | !(keysArg instanceof String)) {
			throw new RuntimeException("You must provide a valid string for the first parameter of sendKeys");
		}

		element.sendKeys((String) keysArg);
	}

	/**
	 * Because getElement turns lookup errors into null, both a missing match and a selector that
	 * fails to parse give false here.
	 */
	public boolean elementExists(Object... args) {
		Object selectorArg = ScriptUtils.getArg(0, args);

		if (selectorArg != null && selectorArg instanceof String) {
			String selector = (String) selectorArg;
			return getElement(selector) != null;
		} else {
			throw new RuntimeException("In order to use elementExists you must pass a valid selector as the first argument");
		}
	}

	/**
	 * The CSS selector is matched only against descendants of this element, not the whole page.
	 */
	public Object getElement(Object... args) {
		Object selectorArg = ScriptUtils.getArg(0, args);

		if (selectorArg != null && selectorArg instanceof String) {
			String selector = (String) selectorArg;

			try {
				WebElement e = element.findElement(By.cssSelector(selector));

				if (e == null)
					return null;
				else
					return new WebElementObject(e, driver);
			} catch (Exception e) {
				return null;
			}
		} else {
			throw new RuntimeException("In order to use getElement you must pass a valid selector as the first argument");
		}
	}

	/**
	 * No match gives an empty array, because findElements returns an empty list rather than
	 * throwing.
	 */
	public Object[] getElements(Object... args) {
		Object selectorArg = ScriptUtils.getArg(0, args);

		if (selectorArg != null && selectorArg instanceof String) {
			String selector = (String) selectorArg;
			try {
				List<WebElement> elements = this.element.findElements(By.cssSelector(selector));
				List<WebElementObject> webElementObjects = new LinkedList<WebElementObject>();
				for (WebElement element : elements) {
					webElementObjects.add(new WebElementObject(element, driver));
				}
				return webElementObjects.toArray();
			} catch (Exception e) {
				return new WebElementObject[0];
			}
		}

		throw new RuntimeException("In order to use getElements you must pass a valid selector as the first argument");
	}
	
	/**
	 * The JSON object is converted with ScriptUtils.jsonToNative, so scripts receive a native
	 * object such as {height: 20, width: 100}.
	 */
	public Object getSize(Object... args) {
		JsonObject object = new JsonObject();
		Dimension dim = element.getSize();
		object.putValue("height", dim.getHeight());
		object.putValue("width", dim.getWidth());
		return ScriptUtils.jsonToNative(object);
	}
	
	/**
	 * The location is the element's top-left corner on the page, for example {x: 8, y: 120}.
	 */
	public Object getLocation(Object... args) {
		JsonObject object = new JsonObject();
		Point location = element.getLocation();
		object.putValue("x", location.getX());
		object.putValue("y", location.getY());
		return ScriptUtils.jsonToNative(object);
	}

	@Override
	public String toString() {
		return "[object WebElement]";
	}
}
