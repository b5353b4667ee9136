/*
 * Stands up a whole application on el-core for the tests: two Shiro realms over a fixed two-user
 * table, principals carrying roles and permissions, filter paths with a custom stamping filter, an
 * event consumer, scheduled task plans and a file-system storage controller. Every library
 * callback it implements writes into the shared Calls bean, and tests read that bean to see what
 * happened on server and scheduler threads. The test.alt property swaps the preview service for a
 * permission resolver, so the same class backs both WebTest and AltWebTest.
 */
package com.el.core;

import com.el.core.event.EventConsumer;
import com.el.core.event.EventMessage;
import com.el.core.event.EventMessageConverter;
import com.el.core.event.EventType;
import com.el.core.event.sock.DemoEventMessageConverter;
import com.el.core.scheduling.TaskPlan;
import com.el.core.scheduling.TaskPlanManager;
import com.el.core.security.AuthcChecker;
import com.el.core.security.CaptchaUtil;
import com.el.core.security.SecurityApi;
import com.el.core.security.SecurityFilterPath;
import com.el.core.security.SecurityFilterPathProvider;
import com.el.core.security.SimpleSecurityFilterPath;
import com.el.core.security.auth.AuthAccount;
import com.el.core.security.auth.AuthListener;
import com.el.core.security.auth.AuthToken;
import com.el.core.security.auth.SingletonPrincipalCollection;
import com.el.core.security.filters.CustomFilter;
import com.el.core.security.filters.CustomFilterProvider;
import com.el.core.security.openid.OpenIdAccountBinder;
import com.el.core.security.openid.OpenIdAuthClient;
import com.el.core.security.openid.OpenIdAuthRealm;
import com.el.core.security.openid.OpenIdAuthToken;
import com.el.core.security.openid.OpenIdFormRealm;
import com.el.core.security.openid.OpenIdFormToken;
import com.el.core.security.openid.OpenIdPrincipal;
import com.el.core.security.rbac.RbacPermission;
import com.el.core.storage.AbstractStorageManager;
import com.el.core.storage.FileSystemStorageService;
import com.el.core.storage.PreviewService;
import com.el.core.storage.StorageFileEntry;
import com.el.core.storage.StorageProperties;
import com.el.core.storage.StorageRepoEntry;
import com.el.core.storage.StorageService;
import com.el.core.storage.StorageUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.PermissionResolver;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The application's part, as a caller of el-core writes it: realms, principals, filter paths, controllers,
 * task plans, event messages. Shared by all tests.
 */
@SpringBootApplication
@EnableConfigurationProperties(StorageProperties.class)
public class TestApplication {

  /** What the callbacks of the library were told. */
  @Component
  public static class Calls {
    /**
     * Lists are copy-on-write because callbacks add to them on server and scheduler threads while
     * test threads read them; logins hold OK/NG strings, logouts the principals, bound the
     * openId->name pairs.
     */
    public final List<Object> logins = new CopyOnWriteArrayList<>();
    public final List<Object> logouts = new CopyOnWriteArrayList<>();
    public final List<Object> bound = new CopyOnWriteArrayList<>();
    public final List<EventMessage> events = new CopyOnWriteArrayList<>();
    /**
     * Counters bumped by the Tick and Tock task plans and by the /slow handler.
     */
    public final AtomicInteger ticks = new AtomicInteger();
    public final AtomicInteger tocks = new AtomicInteger();
    public final AtomicInteger slowCalls = new AtomicInteger();
    /**
     * Starts at count zero, so /slow returns at once until a test installs a fresh latch; volatile
     * so the handler thread sees the replacement.
     */
    public volatile CountDownLatch slow = new CountDownLatch(0);
  }

  // ==== security

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Perm implements RbacPermission, Serializable {
    private String resCode;
    private String actCode;
  }

  @Data
  public static class User extends OpenIdPrincipal<String> {
    private final String id;
    private final Set<String> roles;
    private final Set<String> stringPermissions;
    private final Set<Permission> objectPermissions;
  }

  public static User user(String name) {
    // Roles depend only on the name: "alice" gets user, any other name admin, so user("bob") has
    // roles {admin}. Every user gets the string permission order:read plus invoice:read and
    // report:* as Perm objects.
    Set<String> roles = new HashSet<>(Arrays.asList("alice".equals(name) ? "user" : "admin"));
    return new User(name, roles, Collections.singleton("order:read"),
        new HashSet<>(Arrays.asList(new Perm("invoice", "read"), new Perm("report", "*"))));
  }

  @Data
  public static class Account implements AuthAccount {
    private final User user;
    private final String credentials;

    @Override
    public PrincipalCollection getPrincipals() {
      return SingletonPrincipalCollection.of(user);
    }

    @Override
    public String getCredentialsSalt() {
      // No salt, so the credentials matcher compares the stored password as it is.
      return null;
    }
  }

  /** Known accounts: user name to password; openId "wx-" + user name. */
  static final Map<String, String> PASSWORDS = new HashMap<>();

  static {
    // Filled once at class load and only read afterwards; each password is the name plus "-pw".
    PASSWORDS.put("alice", "alice-pw");
    PASSWORDS.put("bob", "bob-pw");
  }

  static Optional<Account> account(String name) {
    // Unknown names, null included, give an empty Optional; a known name gets a fresh User on each
    // call.
    return Optional.ofNullable(PASSWORDS.get(name)).map(pw -> new Account(user(name), pw));
  }

  @Component
  public static class FormRealm extends OpenIdFormRealm {
    public FormRealm(Calls calls) {
      // The binder only records each binding as "openId->name" in Calls.bound; unbinding does
      // nothing.
      super(OpenIdFormToken.class, new OpenIdAccountBinder() {
        @Override
        public void bindOpenIdToPrincipal(String openId, OpenIdPrincipal principal) {
          calls.bound.add(openId + "->" + principal.getName());
        }

        @Override
        public void unbindOpenId(OpenIdPrincipal principal) {}
      });
      // SimpleCredentialsMatcher compares the submitted password with the stored one by equality,
      // with no hashing.
      setCredentialsMatcher(new SimpleCredentialsMatcher());
    }

    @Override
    protected Optional<? extends AuthAccount> fetchAccount(AuthToken token) {
      // The token's principal is taken as the user name string.
      return account((String) token.getPrincipal());
    }

    @Override
    protected void initAuthorization(AuthToken authToken, Principal principal) {}

    @Override
    protected void onOpenIdBound(AuthToken authToken, Principal principal) {}
  }

  public static class OpenIdToken extends OpenIdAuthToken {
    @Override
    protected Optional<OpenIdAuthClient> fetchOpenIdClient(HttpServletRequest request) {
      // The openId comes from the request parameter openId; without that parameter the token has
      // no client.
      return Optional.ofNullable(request.getParameter("openId")).map(OpenIdAuthClient::new);
    }
  }

  @Component
  public static class OpenIdRealm extends OpenIdAuthRealm {
    public OpenIdRealm() {
      super(OpenIdToken.class);
    }

    @Override
    protected Optional<? extends AuthAccount> fetchAccountByOpenId(OpenIdAuthClient client) {
      // Only openIds with the wx- prefix resolve: "wx-bob" drops three characters to "bob" and
      // finds bob's account, while "wx-carol" or "qq-bob" give empty.
      return client.getOpenId().startsWith("wx-") ? account(client.getOpenId().substring(3)) : Optional.empty();
    }

    @Override
    protected void initAuthorization(AuthToken authToken, Principal principal) {}

    @Override
    protected void onOpenIdBound(AuthToken authToken, Principal principal) {}
  }

  @Bean
  public AuthListener authListener(Calls calls) {
    return new AuthListener() {
      @Override
      public void onSuccessfulLogin(AuthToken token, Subject subject) {
        // The principal is cast to User, the type both realms put into their accounts.
        User user = (User) subject.getPrincipal();
        // Records "OK:alice" for a plain login, or OK:name@openId when the User carries an openId.
        calls.logins.add("OK:" + user.getName() + (user.getOpenId() == null ? "" : "@" + user.getOpenId()));
      }

      @Override
      public void onFailedLogin(AuthToken token, AuthenticationException ae) {
        // Failures record the submitted principal, e.g. "NG:alice" after a wrong password.
        calls.logins.add("NG:" + token.getPrincipal());
      }
    };
  }

  @RestController
  public static class Api extends SecurityApi {
    @Autowired
    private Calls calls;

    @Override
    protected void onLogout(Object principal) {
      calls.logouts.add(principal);
    }

    /** The captcha text, which a person reads off the image. */
    @GetMapping("/captcha/text")
    public String captchaText(HttpServletRequest request) {
      // getSession() creates a session when there is none; such a session holds no captcha text,
      // so null comes back.
      return CaptchaUtil.captchaOf(request.getSession());
    }
  }

  /** Filter paths as an application binds them from its properties. */
  @Component
  public static class FilterPaths implements SecurityFilterPathProvider {
    /**
     * Copy-on-write so tests can add paths while the provider is read on other threads.
     */
    public final List<SecurityFilterPath> paths = new CopyOnWriteArrayList<>();

    public FilterPaths() {
      // Role paths give their roles as comma-separated text; chain paths name filters directly,
      // where "stamp" matches the custom filter below.
      paths.add(simple("/guarded/admin/**", "admin"));
      paths.add(simple("/guarded/user/**", "user, admin"));
      paths.add(chain("/guarded/stamp", "stamp"));
      paths.add(chain("/guarded/locked", "authc"));
    }

    public static SimpleSecurityFilterPath simple(String paths, String roles) {
      SimpleSecurityFilterPath path = new SimpleSecurityFilterPath();
      path.setPaths(paths);
      path.setRoles(roles);
      return path;
    }

    /**
     * Always valid, with pattern and chain returned as given, so the chain text reaches the
     * security setup unchanged.
     */
    static SecurityFilterPath chain(String pattern, String chain) {
      return new SecurityFilterPath() {
        @Override
        public boolean valid() {
          return true;
        }

        @Override
        public String getPathPattern() {
          return pattern;
        }

        @Override
        public String getFilterChain() {
          return chain;
        }
      };
    }

    @Override
    public List<? extends SecurityFilterPath> getFilterPaths() {
      // Returns a snapshot copy, so paths added later show up only on the next call.
      return new ArrayList<>(paths);
    }
  }

  @Bean
  public CustomFilterProvider customFilterProvider() {
    // A single filter, named "stamp" to match the chain of /guarded/stamp.
    return () -> Collections.singletonList(new CustomFilter() {
      @Override
      public String getFilterName() {
        return "stamp";
      }

      @Override
      protected boolean filter(HttpServletRequest request, HttpServletResponse response) {
        // Sets X-Stamp and returns true, so the request still goes on to the handler.
        response.setHeader("X-Stamp", "stamped");
        return true;
      }
    });
  }

  @Component
  public static class LockedChecker implements AuthcChecker {
    @Override
    public HttpStatus postAuthc(HttpServletRequest request) {
      // Any URI ending in /locked, such as /guarded/locked, gets LOCKED; every other URI gets OK.
      return request.getRequestURI().endsWith("/locked") ? HttpStatus.LOCKED : HttpStatus.OK;
    }
  }

  /**
   * Present only with test.alt set, as in AltWebTest; text like "invoice:read" becomes
   * Perm("invoice", "read"), so the text needs a colon, and anything after a second colon is
   * ignored.
   */
  @ConditionalOnProperty("test.alt")
  @Bean
  public PermissionResolver permissionResolver() {
    return text -> new Perm(text.split(":")[0], text.split(":")[1]);
  }

  @RestController
  public static class Guarded {
    @Autowired
    private Calls calls;

    @RequestMapping("/guarded/**")
    public String guarded(HttpServletRequest request) {
      // Echoes the request URI for any method under /guarded, so tests see which path got through
      // the filters.
      return request.getRequestURI();
    }

    @PostMapping("/slow")
    public String slow() throws InterruptedException {
      // The counter goes up before the wait, so a test can see the call has arrived while it is
      // still blocked.
      calls.slowCalls.incrementAndGet();
      // Blocks until the test counts the latch down or ten seconds pass; the result of await is
      // ignored, so "done" comes back either way.
      calls.slow.await(10, TimeUnit.SECONDS);
      return "done";
    }
  }

  // ==== events

  public enum Type implements EventType {
    /**
     * MAIL goes by email only and NOTICE by inbox only; neither is stored.
     */
    NOTICE, MAIL;

    @Override
    public String getName() {
      return name();
    }

    @Override
    public boolean byEmail() {
      return this == MAIL;
    }

    @Override
    public boolean byInbox() {
      return this == NOTICE;
    }

    @Override
    public boolean byStore() {
      return false;
    }
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Message implements EventMessage, Serializable {
    private String id;
    private Type type;
    private String sender;
    private Instant createTime;
    private Set<String> recipients;
    private Map<String, Instant> readTimes;
    private String payload;
  }

  @Bean
  public EventMessageConverter eventMessageConverter() {
    return new DemoEventMessageConverter();
  }

  @Bean
  public EventConsumer recordingConsumer(Calls calls) {
    // Each consumed message is appended to Calls.events.
    return calls.events::add;
  }

  // ==== task plans

  public static class Tick implements Runnable {
    /**
     * Field injection, filled because BeanFactoryDelegate creates each task through the bean
     * factory.
     */
    @Autowired
    protected Calls calls;

    @Override
    public void run() {
      calls.ticks.incrementAndGet();
    }
  }

  public static class Tock extends Tick {
    @Override
    public void run() {
      // Tock counts only tocks, so the two plans can be told apart.
      calls.tocks.incrementAndGet();
    }
  }

  @Component
  public static class Plans extends TaskPlanManager {
    @Override
    protected BeanFactoryDelegate beanFactoryDelegate() {
      // A plain delegate, so task classes are created and autowired by the bean factory, which is
      // how Tick gets its Calls.
      return new BeanFactoryDelegate();
    }

    @Override
    protected Set<TaskPlan> taskPlans() {
      // Three plans, each with a six-field all-wildcard schedule; classes are given by name only,
      // and BeanFactoryDelegate throws ClassNotFoundException for a name whose class cannot be
      // loaded.
      return new HashSet<>(Arrays.asList(
          TaskPlan.of("tick", Tick.class.getName(), "* * * * * *"),
          TaskPlan.of("tock", Tock.class.getName(), "* * * * * *"),
          TaskPlan.of("broken", "com.el.core.NoSuchTask", "* * * * * *")));
    }

    @Override
    protected boolean autoStart() {
      return true;
    }
  }

  // ==== storage

  @Bean
  public StorageService storageService(StorageProperties properties,
                                       @Autowired(required = false) PreviewService previewService) {
    // previewService is null when no PreviewService bean exists, as under test.alt.
    return new FileSystemStorageService(properties, previewService);
  }

  /** Previews are copies under the repository's folder {@code .preview}. */
  @ConditionalOnProperty(name = "test.alt", havingValue = "false", matchIfMissing = true)
  @Component
  public static class Previews implements PreviewService {
    @Override
    public void createPreviewFile(Path repoPath, String fileName) throws IOException {
      // The .preview folder is created first so the copy cannot fail for a missing parent; repo
      // /data/r and file a.txt give /data/r/.preview/a.txt.
      Files.createDirectories(previewFilePath(repoPath, fileName).getParent());
      // REPLACE_EXISTING lets a file stored again under the same name overwrite its old preview.
      Files.copy(repoPath.resolve(fileName), previewFilePath(repoPath, fileName), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Resource loadPreviewResource(Path repoPath, String fileName) {
      return StorageUtil.loadResource(previewFilePath(repoPath, fileName));
    }

    @Override
    public Path previewFilePath(Path repoPath, String fileName) {
      return repoPath.resolve(".preview").resolve(fileName);
    }

    @Override
    public String getContentType(String fileName) {
      // Guessed from the extension only; unknown extensions give null.
      return URLConnection.guessContentTypeFromName(fileName);
    }
  }

  @RestController
  @RequestMapping("/files")
  public static class StorageManager extends AbstractStorageManager {
    /**
     * Each handler only maps a route onto the inherited method of the same name.
     */
    public StorageManager(StorageService storageService) {
      super(storageService);
    }

    @GetMapping
    public ResponseEntity<List<StorageRepoEntry>> repos() {
      return super.repos();
    }

    @GetMapping("/{repo}")
    public ResponseEntity<List<StorageFileEntry>> files(@PathVariable String repo) {
      return super.files(repo);
    }

    @PostMapping("/{repo}")
    public void store(@PathVariable String repo, @RequestParam MultipartFile file) {
      super.store(repo, file);
    }

    @DeleteMapping("/{repo}")
    public void clear(@PathVariable String repo) {
      super.clear(repo);
    }

    /**
     * The {file:.+} pattern keeps the whole file name, dot and extension included, in the
     * variable.
     */
    @GetMapping("/{repo}/{file:.+}")
    public ResponseEntity<Resource> file(@PathVariable String repo, @PathVariable String file) {
      return super.file(repo, file);
    }

    @GetMapping("/{repo}/{file:.+}/bytes")
    public ResponseEntity<byte[]> fileBytes(@PathVariable String repo, @PathVariable String file) throws IOException {
      return super.fileBytes(repo, file);
    }

    @GetMapping("/{repo}/{file:.+}/preview")
    public ResponseEntity<Resource> preview(@PathVariable String repo, @PathVariable String file) {
      return super.preview(repo, file);
    }

    @DeleteMapping("/{repo}/{file:.+}")
    public void erase(@PathVariable String repo, @PathVariable String file) {
      super.erase(repo, file);
    }
  }
}
