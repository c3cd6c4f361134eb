package com.quaroria.jones.utils;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.model.preflight.PreflightPublication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the account service's permissions response:
 * {"masterAccounts": [{"id", "title", "permissions": [..], "publications": [{"id", "title", "name",
 * "href", "permissions": [..]}]}]}. A publication without "href" is addressed by its id.
 */
@Singleton
public class AmasParser {

    @Inject EntityFactory _entityFactory;

    private final ObjectMapper _objectMapper = new ObjectMapper();

    @Inject
    public AmasParser() {
    }

    public ArrayList<MasterAccount> parsePermissionResponse(InputStream in) throws IOException {
        JsonNode root = _objectMapper.readTree(in);
        JsonNode accounts = root == null ? null : root.get("masterAccounts");
        if (accounts == null || !accounts.isArray()) {
            throw new IOException("Permissions response has no masterAccounts array");
        }
        ArrayList<MasterAccount> result = new ArrayList<MasterAccount>();
        for (JsonNode account : accounts) {
            ArrayList<PreflightPublication> publications = new ArrayList<PreflightPublication>();
            JsonNode publicationNodes = account.get("publications");
            if (publicationNodes != null && publicationNodes.isArray()) {
                for (JsonNode publication : publicationNodes) {
                    publications.add(_entityFactory.createPreflightPublication(
                            requireText(publication, "id"),
                            text(publication, "title"),
                            text(publication, "name"),
                            text(publication, "href"),
                            texts(publication, "permissions")));
                }
            }
            result.add(_entityFactory.createMasterAccount(
                    requireText(account, "id"), text(account, "title"), texts(account, "permissions"), publications));
        }
        return result;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return (value == null || value.isNull()) ? null : value.asText();
    }

    private static String requireText(JsonNode node, String field) throws IOException {
        String value = text(node, field);
        if (value == null) {
            throw new IOException("Permissions response entry has no " + field);
        }
        return value;
    }

    private static ArrayList<String> texts(JsonNode node, String field) {
        ArrayList<String> values = new ArrayList<String>();
        JsonNode array = node.get(field);
        if (array != null && array.isArray()) {
            for (JsonNode value : array) {
                values.add(value.asText());
            }
        }
        return values;
    }
}
