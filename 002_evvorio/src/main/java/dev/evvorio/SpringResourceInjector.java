package dev.evvorio;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An implementation of a resource injector that will use spring internals to
 * inject resources into objects. This yields the ability to use spring
 * annotations to inject properties into those objects.
 */
public class SpringResourceInjector implements ResourceInjector, ApplicationContextAware {

	/**
	 * Null until Spring calls setApplicationContext; calling inject before then throws
	 * NullPointerException.
	 */
	private AutowireCapableBeanFactory factory;

	/**
	 * {@inheritDoc}
	 */
	public void inject(Object object) {
		// AUTOWIRE_NO skips by-name and by-type wiring, so only annotated members are injected;
		// false turns off the unset-property dependency check.
		factory.autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_NO, false);
	}


	/**
	 * {@inheritDoc}
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.factory = applicationContext.getAutowireCapableBeanFactory();
	}
}
