/*
 * Spring beans for the outgoing HTTP stack: an Apache HTTP client whose requests pass through the
 * authorization service as an interceptor, a request factory wrapping that client, JSON, resource,
 * form and byte-array message converters, and a RestTemplate assembled from the factory and the
 * converters. The configuration is lazy, so these beans are created only when first needed.
 */
package com.meldatix.core.configuration;

import com.meldatix.core.service.api.AuthorizationService;

import java.util.List;

import lombok.NonNull;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Lazy
@Configuration
public class ApiConfig {

    @Bean
    public CloseableHttpClient provideHttpClient(@Autowired AuthorizationService authorizationService) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Added ahead of any other interceptors, so each request sent through this client reaches
        // the authorization service first.
        builder.addInterceptorFirst(authorizationService);
        return builder.build();
    }

    @Bean
    public ClientHttpRequestFactory getHttpRequestFactory(@Autowired @NonNull HttpClient httpClient) {
        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }

    @Bean
    public HttpMessageConverter<?> getJsonMessageConverter() {
        return new MappingJackson2HttpMessageConverter();
    }

    @Bean
    public HttpMessageConverter<?> getResourceMessageConverter() {
        return new ResourceHttpMessageConverter();
    }

    @Bean
    public HttpMessageConverter<?> getFormDataMessageConverter() {
        return new FormHttpMessageConverter();
    }

    @Bean
    public HttpMessageConverter<?> getByteArrayMessageConverter() {
        return new ByteArrayHttpMessageConverter();
    }

    @Bean
    public RestTemplate getRestTemplatePrototype(@Autowired @NonNull ClientHttpRequestFactory requestFactory,
                                                 @Autowired @NonNull List<HttpMessageConverter<?>> converters) {
        RestTemplate template = new RestTemplate(requestFactory);
        // This replaces RestTemplate's default converters, so only the injected converters are
        // used and a payload type none of them supports cannot be read or written.
        template.setMessageConverters(converters);
        return template;
    }

}
