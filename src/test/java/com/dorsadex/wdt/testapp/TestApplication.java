package com.dorsadex.wdt.testapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A plain application outside the library's package: it gets the library only through Spring
 * Boot's auto-configuration registration.
 */
@SpringBootApplication
public class TestApplication {
}
