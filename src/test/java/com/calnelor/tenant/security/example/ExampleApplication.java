// The example host: registers UserContextInterceptor and shows the context on GET /whoami.
package com.calnelor.tenant.security.example;

import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.server.interceptor.UserContextInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Boots a servlet app whose only endpoint is /whoami and which adds the interceptor to Spring MVC
 * through WebMvcConfigurer.
 */
@SpringBootApplication
@RestController
public class ExampleApplication implements WebMvcConfigurer {

    @Autowired
    private ApplicationContext applicationContext;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // One interceptor instance is registered with no path patterns, so Spring MVC applies it
        // to every handled request.
        registry.addInterceptor(new UserContextInterceptor(this.applicationContext));
    }

    @GetMapping("/whoami")
    public Object[] whoami() {
        // Reads both holders on the request's own thread, so the response shows exactly what the
        // interceptor set; Jackson writes it as a two-element JSON array, for example
        // [{"id":1},null].
        return new Object[] {UserInfoHolder.get(), ClientInfoHolder.get()};
    }
}
