/*
 * Base activity whose GUI setup initialises the action bar with both flags false.
 */
package ru.gartador.activity;

public abstract class AuthActivity extends BaseActivity {
	
	@Override
	protected void initGuiSupport() {
		getActionBarSupport().initialize(false, false);
	}
}
