package com.quaroria.jones.utils;

import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the articles.json that a PhoneGap preview server lists its articles in:
 * {"articles": [article, ...]} with each article in the delivery service form, its "contentUrl"
 * link being the full URL of the HTML page. The articles are served as they are, so they come back
 * sideloaded, parsed and not shells: nothing is downloaded for them.
 */
@Singleton
public class ArticlesJsonParser {

    @Inject EntityDeliveryServiceParser _entityParser;

    private final ObjectMapper _objectMapper = new ObjectMapper();

    @Inject
    public ArticlesJsonParser() {
    }

    public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException {
        JsonNode root = _objectMapper.readTree(in);
        JsonNode articles = root == null ? null : root.get("articles");
        if (articles == null || !articles.isArray()) {
            throw new IOException("articles.json has no articles array");
        }
        ArrayList<ArticleDescriptor> descriptors = new ArrayList<ArticleDescriptor>();
        for (JsonNode article : articles) {
            if (!article.isObject()) {
                throw new IOException("articles.json holds an article that is not an object");
            }
            ArticleDescriptor descriptor;
            try {
                descriptor = _entityParser.readArticle(article, false);
            } catch (EntityDeliveryServiceParserException e) {
                throw new IOException(e);
            }
            descriptor.isShell = false;
            descriptor.isParsed = true;
            descriptor.isSideloaded = true;
            descriptor.isServedFromPhoneGap = true;
            descriptors.add(descriptor);
        }
        return descriptors;
    }
}
