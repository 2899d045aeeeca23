/*
 * Supplies the startup text for Spring Shell: a framed three-line banner, a two-step welcome hint
 * naming the login and openProject commands, and the provider name.
 */
package com.taltara.tools.cli.shell;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.shell.plugin.support.DefaultBannerProvider;
import org.springframework.shell.support.util.OsUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a bean and ordered at highest precedence so Spring Shell picks this provider ahead
 * of the default one.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class BannerProvider extends DefaultBannerProvider {

    public String getBanner() {
        StringBuffer buf = new StringBuffer();
        buf.append("=====================================");
        // The platform line separator puts each banner row on its own line.
        buf.append(OsUtils.LINE_SEPARATOR);
        buf.append("=       TaltaRa Shell       =");
        buf.append(OsUtils.LINE_SEPARATOR);
        buf.append("=====================================");
        buf.append(OsUtils.LINE_SEPARATOR);

        return buf.toString();
    }

    /**
     * The welcome text uses a fixed newline, unlike the banner's platform separator.
     */
    public String getWelcomeMessage() {
        return "1) Log into your TaltaRa account using login (--email --password) command\n" +
                "2) Open project you would like to work with using openProject (--project) command\n";
    }

    @Override
    public String getProviderName() {
        return "TaltaRa";
    }
}
