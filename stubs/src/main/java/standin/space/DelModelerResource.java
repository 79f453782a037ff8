// Stand-in for the space server: the job rows through the project's MFNProcessPersistenceRepo on the kernel stand-in, and the requestor's calls over the products and manufacturing items of standin/space-data.json.
package standin.space;

import com.lanvebex.createMBOM.MFNProcessPersistenceRepo;
import com.lanvebex.restWebServicesBase.JacksonService;
import com.lanvebex.restWebServicesBase.JsonbService;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.RepoSaveInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.json.bind.Jsonb;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@Path("delmodeler")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DelModelerResource {
	public static class Node {
		public String title;
		public List<String> children = new ArrayList<>();
		public String scope;
	}

	public static class SpaceData {
		public Map<String, Node> products;
		public Map<String, Node> mfgItems;
		public Map<String, Map<String, String>> nls;
		public BaseLineState baseLineState;
		public DgtMfgPreferences preferences;
	}

	public static class Args {
		public String mfgItemPID;
		public List<String> pids;
		public List<String> nlsKeys;
		public List<String> languages;
	}

	private static final SpaceData DATA = load();

	private static SpaceData load() {
		try (var in = DelModelerResource.class.getResourceAsStream("/standin/space-data.json")) {
			return jsonb().fromJson(in, SpaceData.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Jsonb jsonb() {
		return new JsonbService().getJsonb();
	}

	private static Node find(Map<String, Node> nodes, String id) {
		var node = nodes.get(id);
		if (node == null) {
			throw new NotFoundException("unknown id " + id);
		}
		return node;
	}

	private static MFNProcessPersistenceRepo repo(HttpServletRequest request) {
		return new MFNProcessPersistenceRepo(new matrix.db.Context(request.getRemoteUser()));
	}

	private static String toJackson(Object value) throws JsonProcessingException {
		return new JacksonService().getJacksonObjectMapper().writeValueAsString(value);
	}

	@POST
	@Path("repoSave")
	@Produces(MediaType.TEXT_PLAIN)
	public Response repoSave(@Context HttpServletRequest request, String body) {
		var in = jsonb().fromJson(body, RepoSaveInput.class);
		return repo(request).save(in.correlationId, in.operation, in.owner, in.mfgId, in.userData, in.status, in.payload)
				.map(rowuuid -> Response.ok(rowuuid)).orElseGet(Response::serverError).build();
	}

	@GET
	@Path("repoGetAllContaining")
	public String repoGetAllContaining(@Context HttpServletRequest request,
			@QueryParam("correlationId") String correlationId, @QueryParam("mfgId") String mfgId)
			throws JsonProcessingException {
		var repo = repo(request);
		return toJackson(correlationId != null ? repo.getAllHavingCorrelationId(correlationId) : repo.getAllHavingMfgId(mfgId));
	}

	@GET
	@Path("repoGetAll")
	public String repoGetAll(@Context HttpServletRequest request) throws JsonProcessingException {
		return toJackson(repo(request).getAll());
	}

	@GET
	@Path("repoUpdateLastModifiedAt")
	public Response repoUpdateLastModifiedAt(@Context HttpServletRequest request,
			@QueryParam("correlationId") String correlationId) {
		repo(request).updateLastModifiedAt(correlationId);
		return Response.ok().build();
	}

	@POST
	@Path("doesMBOMHaveChildren")
	public String doesMBOMHaveChildren(Args args) {
		synchronized (DATA) {
			return jsonb().toJson(!find(DATA.mfgItems, args.mfgItemPID).children.isEmpty());
		}
	}

	/**
	 * Ids that are neither products nor manufacturing items are left out.
	 */
	@POST
	@Path("getRefTitles")
	public String getRefTitles(Args args) {
		var titles = new LinkedHashMap<String, String>();
		synchronized (DATA) {
			for (var pid : args.pids) {
				var node = DATA.products.containsKey(pid) ? DATA.products.get(pid) : DATA.mfgItems.get(pid);
				if (node != null) {
					titles.put(pid, node.title);
				}
			}
		}
		return jsonb().toJson(titles);
	}

	@POST
	@Path("getNotifMessages4CreateMBOM")
	public String getNotifMessages4CreateMBOM(Args args) {
		var messages = new LinkedHashMap<String, Map<String, String>>();
		for (var language : args.languages) {
			var texts = DATA.nls.get(language);
			if (texts != null) {
				var selected = new LinkedHashMap<String, String>();
				args.nlsKeys.stream().filter(texts::containsKey).forEach(key -> selected.put(key, texts.get(key)));
				messages.put(language, selected);
			}
		}
		return jsonb().toJson(messages);
	}

	@POST
	@Path("getBaseLineStateValues")
	public String getBaseLineStateValues() {
		return jsonb().toJson(DATA.baseLineState);
	}

	@POST
	@Path("getDMServerPreferences")
	public String getDMServerPreferences() {
		return jsonb().toJson(DATA.preferences);
	}

	/**
	 * Links the root manufacturing item to the root product as its scope; answers product → item.
	 */
	@POST
	@Path("checkAndCreateScopeILLinksForTopNode")
	public String checkAndCreateScopeILLinksForTopNode(SLILCreationDetails details) {
		synchronized (DATA) {
			find(DATA.products, details.rootProductID);
			find(DATA.mfgItems, details.rootMfgItemID).scope = details.rootProductID;
		}
		return jsonb().toJson(Map.of(details.rootProductID, details.rootMfgItemID));
	}

	/**
	 * One new manufacturing item per product child, recursively, titled prefix + product title;
	 * answers occurrence path → new item id.
	 */
	@POST
	@Path("processChildren")
	public String processChildren(ProcessChildrenDto dto) {
		var created = new LinkedHashMap<String, String>();
		synchronized (DATA) {
			var product = find(DATA.products, dto.rootProductID);
			var mfgItem = find(DATA.mfgItems, dto.rootMfgItemID);
			createChildren(dto.rootProductID, product, mfgItem, Objects.toString(dto.prefix, ""), created);
		}
		return jsonb().toJson(created);
	}

	private static void createChildren(String occPath, Node product, Node mfgItem, String prefix,
			Map<String, String> created) {
		for (var childId : product.children) {
			var childProduct = find(DATA.products, childId);
			var childItem = new Node();
			childItem.title = prefix + childProduct.title;
			childItem.scope = childId;
			var childItemId = "mfg-" + UUID.randomUUID();
			DATA.mfgItems.put(childItemId, childItem);
			mfgItem.children.add(childItemId);
			var childPath = occPath + "/" + childId;
			created.put(childPath, childItemId);
			createChildren(childPath, childProduct, childItem, prefix, created);
		}
	}
}
