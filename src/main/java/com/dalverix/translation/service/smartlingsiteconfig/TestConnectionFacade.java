/*
 * Checks the connection settings a user entered and turns each failure into a readable message.
 * checkConnections always tests the project API. It tests the context server only when the request
 * carries a context, and records in the response whether it did. Each private test returns a list
 * of error messages, where an empty list means the test passed.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.dalverix.connect.projects.Project;
import com.dalverix.connect.projects.ProjectApiClient;
import com.dalverix.connect.projects.ProjectApiClientFactory;
import com.dalverix.exception.DalverixException;
import com.dalverix.proxy.ResponseBody;
import com.dalverix.proxy.ResponseData;
import com.dalverix.proxy.TestLoginService;
import com.dalverix.proxy.client.ServerConnectionParameters;
import com.dalverix.proxy.context.ResourceLoadingException;
import com.dalverix.translation.dto.TestConnectionsRequest;
import com.dalverix.translation.dto.TestConnectionsResponse;

import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(TestConnectionFacade.class)
@Component
public class TestConnectionFacade {

  private static final Logger LOGGER = LoggerFactory.getLogger(TestConnectionFacade.class);

  @Reference
  private ProjectApiClientFactory projectApiClientFactory;

  @Reference
  private TestLoginService testLoginService;

  /**
   * The API messages are set without a flag, because the API test always runs. contextTested tells
   * an untested context apart from a context whose message list is empty because it passed.
   */
  public TestConnectionsResponse checkConnections(TestConnectionsRequest testConnectionsRequest) {
    List<String> apiErrorMessages = testApiConnection(testConnectionsRequest);
    TestConnectionsResponse response = new TestConnectionsResponse();
    response.setApiMessages(apiErrorMessages);

    TestConnectionsRequest.ContextDto context = testConnectionsRequest.getContext();
    if (context == null) {
      LOGGER.debug("Context not defined. Test for context not performed.");
      response.setContextTested(false);
    } else {
      List<String> contextErrorMessages = testContextConnection(context);
      response.setContextMessages(contextErrorMessages);
      response.setContextTested(true);
    }

    LOGGER.debug("Test connections result {}", response);
    return response;
  }

  /**
   * There are three outcomes. If the project is missing, there is one message. If the project is
   * found, there is one message for each requested locale that is not among its target locales. If
   * the client throws a DalverixException, its message is used. Other exceptions propagate to the
   * caller.
   */
  private List<String> testApiConnection(TestConnectionsRequest testConnectionsRequest) {
    TestConnectionsRequest.ApiDto apiDto = testConnectionsRequest.getApi();
    List<String> errorMessages = Lists.newArrayList();
    ProjectApiClient projectApiClient = projectApiClientFactory.createClient(apiDto);
    try {
      Optional<Project> project = projectApiClient.loadProject();
      if (project.isPresent()) {
        // Example: the request asks for de-DE and fr-FR, and the project targets only de-DE. This
        // filter then yields fr-FR, which gives a single message.
        Iterable<String> notSupportedLocales = FluentIterable
            .from(apiDto.getLocales())
            .filter(Predicates.not(Predicates.in(project.get().getTargetLocaleCodes())));
        for (String localeCode : notSupportedLocales) {
          errorMessages.add(String.format("Locale with code '%s' is either not added to the project or disabled", localeCode));
        }
      } else {
        errorMessages.add(String.format("Project %s can not be found", apiDto.getProjectId()));
      }
    } catch (DalverixException e) {
      LOGGER.error("Failed to verify Dalverix API connection:", e);
      errorMessages.add(e.getMessage());
    }
    return errorMessages;
  }

  /**
   * A result code other than SUCCESS returns the server's own messages unchanged. A
   * ResourceLoadingException is reported as an unparsable server URI. Only a success reaches the
   * empty list at the end.
   */
  private List<String> testContextConnection(TestConnectionsRequest.ContextDto context) {
    String login = context.getLogin();
    String serverUrl = context.getServerUrl();
    try {
      ResponseData responseData = testLoginService.testLogin(new ServerConnectionParameters(login, context.getPassword(), serverUrl));
      ResponseBody response = responseData.getResponse();
      if (ResponseBody.ResultCode.SUCCESS != (response.getCode())) {
        List<String> messages = response.getMessages();
        LOGGER.error("Failed test context connection {} for login '{}', URL {}", messages, login, serverUrl);
        return messages;
      }
      LOGGER.debug("Test context connection is successful");
    } catch (ResourceLoadingException e) {
      return ImmutableList.of(String.format("Error parsing Server Uri: %s", serverUrl));
    }
    return Collections.emptyList();
  }

  protected void bindProjectApiClientFactory(ProjectApiClientFactory projectApiClientFactory) {
    this.projectApiClientFactory = projectApiClientFactory;
  }

  /**
   * The reference is cleared only if it is still the factory being unbound, so a stale unbind
   * cannot remove a newer binding.
   */
  protected void unbindProjectApiClientFactory(ProjectApiClientFactory factory) {
    if (projectApiClientFactory == factory) {
      projectApiClientFactory = null;
    }
  }

  protected void bindTestLoginService(TestLoginService testLoginService) {
    this.testLoginService = testLoginService;
  }

  /**
   * The same identity guard applies here, so a late unbind of an old login service cannot clear
   * the current one.
   */
  protected void unbindTestLoginService(TestLoginService service) {
    if (testLoginService == service) {
      testLoginService = null;
    }
  }
}
