/*
 * Calls the remote API by joining the configured API root with a path and sending the request
 * through the shared RestTemplate. A successful login hands the response to AuthorizationService,
 * which keeps the token from its headers. AuthorizationService in turn calls refreshToken when the
 * token nears expiry. Every call passes a RestClientException through refineException, which turns
 * known error bodies into BadCredentialsException or UserDeactivatedException and rethrows
 * anything else unchanged.
 */
package com.meldatix.core.service.api;

import com.meldatix.core.configuration.CoreConfigProperties;
import com.meldatix.core.exception.BadCredentialsException;
import com.meldatix.core.exception.UserDeactivatedException;
import com.meldatix.core.model.dto.LicenseRestrictionsDto;
import com.meldatix.core.model.dto.LoginCredentialsDto;
import com.meldatix.core.model.dto.QueryScriptInfoDto;
import com.meldatix.core.model.dto.ResponseWithMessage;
import com.meldatix.core.model.dto.UserProfileDto;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

@Lazy
@Service
public class ApiClient {

    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private CoreConfigProperties config;

    @NonNull
    public UserProfileDto login(LoginCredentialsDto credentials) {

        // The login path is where AuthorizationService stops requiring a token, so this request
        // goes out without one.
        ResponseEntity<UserProfileDto> entity = postForEntity("/auth/login", credentials, UserProfileDto.class);

        // Only a 2xx status stores the token; the body is returned either way and can be null.
        if (entity.getStatusCode().is2xxSuccessful()) {
            authorizationService.setTokenFrom(entity);
        }
        return entity.getBody();
    }

    /**
     * Uses exchange directly rather than the helpers because it needs an octet-stream Accept
     * header to get the key as raw bytes.
     */
    public byte[] getLatestPublicKey() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", MediaType.APPLICATION_OCTET_STREAM_VALUE);

        String url = config.getApi().getRoot() + "/encryption/key/binary";

        try {
            return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class)
                    .getBody();
        } catch (RestClientException rce) {
            throw refineException(rce);
        }
    }

    /**
     * Sends no body; the caller, AuthorizationService, reads the new token from the returned
     * headers.
     */
    ResponseEntity<?> refreshToken() {
        return postForEntity("/auth/refresh", null, Object.class);
    }

    public ResponseWithMessage uploadZipToServer(byte[] zip, String filename) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String,Object> part = new LinkedMultiValueMap<>();
        // The part is named "zip", and wrapping the bytes in FileFromByteArrayResource gives the
        // part a file name, which a plain ByteArrayResource does not have.
        part.add("zip", new FileFromByteArrayResource(zip, filename));

        return postForObject("/zip/batch/automated-upload", new HttpEntity<>(part, headers),
                ResponseWithMessage.class);
    }

    public LicenseRestrictionsDto getLicenseRestrictions() {
        return getForObject("/license-restrictions", LicenseRestrictionsDto.class);
    }

    public QueryScriptInfoDto getLatestQueryScriptInfo() {
        return getForObject("/query-script/info", QueryScriptInfoDto.class);
    }

    public Resource getLatestQueryScript() {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.add("Accept", MediaType.APPLICATION_OCTET_STREAM_VALUE);

            String url = config.getApi().getRoot() + "/query-script/latest";

            return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Resource.class)
                    .getBody();
        } catch (RestClientException e) {
            throw refineException(e);
        }
    }

    /**
     * The varargs arguments fill URI template variables in the path; the same pattern is repeated
     * in postForEntity and postForObject.
     */
    private <T> T getForObject(String path, Class<T> clazz, Object... arguments) {
        try {
            String url = config.getApi().getRoot() + path;
            return restTemplate.getForObject(url, clazz, arguments);
        } catch (RestClientException e) {
            throw refineException(e);
        }
    }

    private <T> ResponseEntity<T> postForEntity(String path, Object request, Class<T> clazz, Object... arguments) {
        try {
            String url = config.getApi().getRoot() + path;
            return restTemplate.postForEntity(url, request, clazz, arguments);
        } catch (RestClientException e) {
            throw refineException(e);
        }
    }

    private <T> T postForObject(String path, Object request, Class<T> clazz, Object... arguments) {
        try {
            String url = config.getApi().getRoot() + path;
            return restTemplate.postForObject(url, request, clazz, arguments);
        } catch (RestClientException e) {
            throw refineException(e);
        }
    }

    /**
     * Returns instead of throwing, so callers write "throw refineException(e)" and the compiler
     * sees that the method ends there.
     */
    private RuntimeException refineException(RestClientException e) {
        if (RestClientResponseException.class.isAssignableFrom(e.getClass())) {
            RestClientResponseException rcre = (RestClientResponseException)e;

            // Bad credentials is checked first, so a body containing both markers gives
            // BadCredentialsException, and errors without a response body, such as connection
            // failures, come back unchanged.
            if (isBadCredentials(rcre)) {return new BadCredentialsException(rcre);}
            if (isUserDeactivated(rcre)) {return new UserDeactivatedException(rcre);}
        }
        return e;
    }

    private boolean isBadCredentials(RestClientResponseException exception) {
        // This is a plain substring test on the raw response body, so the marker can appear
        // anywhere in it, for example inside a JSON message field.
        return exception.getResponseBodyAsString().contains("Bad credentials");
    }

    private boolean isUserDeactivated(RestClientResponseException exception) {
        return exception.getResponseBodyAsString().contains("DisabledException");
    }

    /**
     * Supplies a file name for an in-memory byte array so that multipart encoding treats it as a
     * file upload.
     */
    private static class FileFromByteArrayResource extends ByteArrayResource {

        private final String fileName;

        public FileFromByteArrayResource(byte[] byteArray, String fileName) {
            super(byteArray);
            this.fileName = fileName;
        }

        @Override
        public String getFilename() {
            return fileName;
        }
    }
}
