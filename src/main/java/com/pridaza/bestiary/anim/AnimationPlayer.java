/*
 * Builds one animated sprite from the table a Lua script returns, then moves it through an
 * animation graph each frame. The constructor opens the script and calls its json function, and
 * parseAnimation reads the atlas, screen, shader and vertex data from the result. buildCells turns
 * the atlas cells into texture and size data for Lua, and each animation named like "a2b" becomes
 * an edge from node a to node b. On every update the script runs with the shared arrays,
 * stateTimes among them. Destination nodes are then read from commandBuffer, findPath routes each
 * one to a StateQueue, and a queue advances once the animation on its front edge has a negative
 * time.
 */
package com.pridaza.bestiary.anim;

import android.opengl.Matrix;

import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.Downloader;
import com.pridaza.bestiary.helpers.PackedAssets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * AnimationPlayer class takes care of animating single sprite
 */
public final class AnimationPlayer {
	/**
	 * One entry per animation index: parsing sets every entry to -1, a start state or a queue pop
	 * sets one to 0, and update treats a negative value as that animation having finished.
	 */
	private long[] stateTimes;
	private StateQueue[] stateQueues;
	/**
	 * Read by update after callAnims: destination node indexes, -2 chain prefixes, and -1000 as
	 * the end marker; at most 256 entries are read.
	 */
	private int[] commandBuffer = new int[256];
	private float[] xInputs;
	private float[] yInputs;
	private float[] zInputs;
	public float scale = 0.5f;
	public float unitSize = 120f;
	private float atlasWidth;
	private float atlasHeight;
	public int[] animCounts;
	public int[] lastFrames;
	public int[] layerIds;
	public int[] stateFlags;
	public int[] stateKinds;
	public int[] stateTypes;
	public float[] modelMatrices;
	public float[] texCoords;
	public boolean active = true;
	public int screenHeight;
	public int screenWidth;
	/**
	 * Total of all cells, placeholders included; it sizes texCoords, cellSizes and the transforms
	 * array.
	 */
	private int cellCount = 0;
	public int shapeCount = 0;
	public int xDistort = 0;
	public int blendMode = 0;
	public float[] shaderParams;
	public FloatBuffer[] vertexBuffers;
	private Lua luaState;
	public boolean ready;
	String animName;
	private Hashtable nodeIndexByName;
	private Hashtable animIndexByName;
	private List adjacency;
	/**
	 * Per node: [0] is the route length found so far, [1] the previous node on that route; 100000
	 * means not reached.
	 */
	private int[][] routeTable;
	private int pendingCount = 0;
	/**
	 * Maps source * 65536 + destination to the animation index of that edge.
	 */
	private Hashtable edgeIndex;
	private Cell[][] cells;
	private int[][] cellIndexes;
	private float[] transforms;
	private float[] cellSizes;
	public int startState = -1;

	public AnimationPlayer(PackedAssets assetLoader, String scriptPath, String scriptNext, String gfxFolder, float[] xDefault, float[] yDefault, float[] zDefault, Downloader downloader, int startState, float originalHeight, boolean portrait) {
		scale = 0.5f;
		unitSize = originalHeight;
		xInputs = xDefault;
		yInputs = yDefault;
		this.animName = scriptPath;
		zInputs = zDefault;
		this.startState = startState;
		// create lua with all the callbacks
		luaState = new Lua(assetLoader, downloader, animName);
		int jsonHandle = -1;
		if (luaState.openScript(scriptPath, scriptNext, gfxFolder, startState, portrait)) {
			// here we call function json with proper parameters
			jsonHandle = luaState.callJsonFunction(assetLoader.basePath);
		}
		// Both 0 and -1 mean no table; ready stays false. The handle is deleted only after
		// parseAnimation has read everything from it.
		if (jsonHandle != -1 && jsonHandle != 0) {
			// we parse the returned table here
			parseAnimation(jsonHandle);
			ready = true;
			BuffHelper.jsondelete(jsonHandle);
		} else {
			ready = false;
		}
	}

	/**
	 * Reads rows of cells, each cell six ints (x, y, width, height, offsetX, offsetY). From them
	 * it builds per-cell texture rectangles, matrices and sizes, and hands the offsets and sizes
	 * to Lua. atlasWidth, atlasHeight and unitSize must already be set.
	 */
	private void buildCells(int jsonHandle) {
		int cellSize = BuffHelper.jsonarraysize(jsonHandle);
		cells = new Cell[cellSize][];
		cellIndexes = new int[cellSize][];
		animCounts = new int[cellSize];
		modelMatrices = new float[cellSize * 16];
		layerIds = new int[cellSize];
		stateFlags = new int[cellSize];
		stateKinds = new int[cellSize];
		lastFrames = new int[cellSize];
		stateTypes = new int[cellSize];
		// loop fills holes in the cell array with a placeholder cell
		for (int i = 0; i < cellSize; i++) {
			if (BuffHelper.jsonarrayitemtype(jsonHandle, i) == 3) {
				cells[i] = new Cell[1];
				cellIndexes[i] = new int[1];
				lastFrames[i] = -1;
				cellCount++;
				cells[i][0] = new Cell(0, 0, 1, 1, 1, 1);
			} else {
				int rowHandle = BuffHelper.jsonarrayitem(jsonHandle, i);
				int rowSize = BuffHelper.jsonarraysize(rowHandle);
				cells[i] = new Cell[rowSize];
				cellIndexes[i] = new int[rowSize];
				lastFrames[i] = -1;
				for (int iCell = 0; iCell < rowSize; iCell++) {
					int cellHandle = BuffHelper.jsonarrayitem(rowHandle, iCell);
					BuffHelper.jsonarraysize(cellHandle);
					int x = BuffHelper.jsonarrayint(cellHandle, 0);
					int y = BuffHelper.jsonarrayint(cellHandle, 1);
					int width = BuffHelper.jsonarrayint(cellHandle, 2);
					int height = BuffHelper.jsonarrayint(cellHandle, 3);
					int offsetX = BuffHelper.jsonarrayint(cellHandle, 4);
					int offsetY = BuffHelper.jsonarrayint(cellHandle, 5);
					cellCount++;
					cells[i][iCell] = new Cell(x, y, width, height, offsetX, offsetY);
				}
			}
		}
		// texture coordinates: size and origin of every cell in the atlas
		float[] newTexCoords = new float[cellCount * 4];
		for (int i = 0, j = 0; i < cells.length; i++) {
			for (int iCell = 0; iCell < cells[i].length; iCell++, j += 4) {
				Cell cell = cells[i][iCell];
				// Example: with an atlas 1024 wide, a cell at x = 256 with width 128 gives left
				// 0.25 and a stored width of 0.125.
				float left = ((float) cell.x) / atlasWidth;
				float bottom = ((float) (cell.y + cell.height)) / atlasHeight;
				float right = ((float) (cell.x + cell.width)) / atlasWidth;
				float top = ((float) cell.y) / atlasHeight;
				// j is the float offset of this cell, a multiple of 4; cellSizes uses the same
				// layout, so one index serves both arrays.
				cellIndexes[i][iCell] = j;
				newTexCoords[j + 0] = right - left;
				newTexCoords[j + 1] = bottom - top;
				newTexCoords[j + 2] = left;
				newTexCoords[j + 3] = top;
			}
		}
		texCoords = newTexCoords;
		float[] newTransforms = new float[cellCount * 16];
		float scaleX, scaleY, scaleDefault;
		scaleDefault = unitSize;
		for (int i = 0, v = 0; i < cells.length; i++) {
			for (int iCell = 0; iCell < cells[i].length; iCell++) {
				Cell cell = cells[i][iCell];
				// 128 is the reference size here: a 256-wide cell gives scaleX 2, and with offsetX
				// 0 and scale 0.5 its distX is (128 + 0) * 0.5 / 128 = 0.5. distY is negated, so a
				// larger offsetY moves the quad down.
				scaleX = cell.width / 128.0f;
				scaleY = cell.height / 128.0f;
				float distX = ((cell.width / 2.0f) + cell.offsetX) * scale / 128.0f;
				float distY = ((-cell.height / 2.0f) - cell.offsetY) * scale / 128.0f;
				// Translating and then scaling the matrix means vertices are scaled first and
				// moved second.
				Matrix.setIdentityM(newTransforms, v);
				Matrix.translateM(newTransforms, v, distX, distY, 0.0f);
				Matrix.scaleM(newTransforms, v, scaleX, scaleY, 1.0f);
				v += 4 * 4; // one 4x4 matrix per cell
			}
		}
		transforms = newTransforms;
		float[] newCellSizes = new float[cellCount * 4];
		for (int i = 0, j = 0; i < cells.length; i++) {
			for (int iCell = 0; iCell < cells[i].length; iCell++, j += 4) {
				Cell cell = cells[i][iCell];
				// Same values as the matrices but measured against unitSize: with unitSize 120, a
				// 240-wide cell gives scaleX 2.
				scaleX = cell.width / scaleDefault;
				scaleY = cell.height / scaleDefault;
				float distX = ((cell.width / 2.0f) + cell.offsetX) * scale / scaleDefault;
				float distY = ((-(cell.height / 2.0f)) - cell.offsetY) * scale / scaleDefault;
				newCellSizes[j + 0] = scaleX;
				newCellSizes[j + 1] = scaleY;
				newCellSizes[j + 2] = distX;
				newCellSizes[j + 3] = distY;
			}
		}
		cellSizes = newCellSizes;
		luaState.setPlanestexIJ2UVoffset(cellIndexes, cellSizes);
		// The Cell objects are only needed while this method runs.
		cells = null;
	}

	/**
	 * Depth-first relaxation: node source is reached in count jumps with destination as its
	 * previous node. It keeps the change only if count is shorter than the stored length, then
	 * recurses into every neighbour in priority order. On ties, the route found first stays.
	 */
	private void relaxPaths(int source, int destination, int count) {
		if (count < routeTable[source][0]) {
			// At count 0 the start node keeps length 100000, so a cycle that comes back to it can
			// still be recorded; this is how findPath(a, a) returns a loop.
			if (count != 0) {
				routeTable[source][0] = count;
			}

			routeTable[source][1] = destination;
			List path = (List) adjacency.get(source);
			for (int i = 0; i < path.size(); i++) {
				int cell = (int) ((Integer) path.get(i)).intValue();
				if (cell == source) {
					if (count == 0) {
						routeTable[source][0] = count + 1;
						// a self loop gives a route of one jump back to the same node
						routeTable[source][1] = source;
					}
				} else {
					// Each neighbour is offered a route one jump longer, passing through source.
					relaxPaths(cell, source, count + 1);
				}
			}
			return;
		}
	}

	/**
	 * Returns the route as pairs of (animation index of the edge, node reached), or null if destID
	 * cannot be reached. Example: node route 0 -> 1 -> 2 becomes {edge(0,1), 1, edge(1,2), 2}.
	 */
	private int[] findPath(int sourceID, int destID) {
		for (int i = 0; i < routeTable.length; i++) {
			routeTable[i][0] = 100000;
			routeTable[i][1] = 100000;
		}

		relaxPaths(sourceID, sourceID, 0);

		int[] result = null;
		// generate path
		if (routeTable[destID][0] < 100000) {
			int[] path = new int[routeTable[destID][0] + 1];
			// path[0] = (route next to sourceID, route next dest...,
			// destID
			path[path.length - 1] = destID;
			for (int i = path.length - 2; i >= 0; i--) {
				path[i] = routeTable[path[i + 1]][1];
			}
			result = path;
		}
		int[] returnedPath = null;
		if (result != null) {
			returnedPath = new int[(result.length-1)*2];
			for (int i = 0; i < result.length - 1; i++) {
				// Same key formula as parseAnimation uses for edgeIndex.
				int edgeID = result[i] * 65536 + result[i + 1];
				returnedPath[i*2] = (Integer)edgeIndex.get(edgeID);
				returnedPath[i*2 + 1] = result[i + 1];
			}
		}
		return returnedPath;
	}

	/**
	 * Gives each (anim name, node name) pair its own StateQueue in slot i / 2. The queue starts at
	 * that node with that animation as its front edge. A named animation starts playing at time 0.
	 */
	private void loadStartStates(int jsonHandle) {
		int stateCount = BuffHelper.jsonarraysize(jsonHandle);
		// start states are binded with nodes
		stateQueues = new StateQueue[stateCount >> 1];
		// entries come in pairs: anim name, node name
		for (int i = 0; i < stateCount; i+=2) {
			String animKey = BuffHelper.jsonarraystring(jsonHandle, i);
			String nodeKey = BuffHelper.jsonarraystring(jsonHandle, i + 1);
			int animIndex, nodeIndex;
			if (animKey != null) {
				animIndex = ((Integer)animIndexByName.get(animKey)).intValue();
			} else {
				animIndex = -1;
			}
			if (nodeKey != null) {
				nodeIndex = ((Integer)nodeIndexByName.get(nodeKey)).intValue();
			} else {
				nodeIndex = -1;
			}
			// Slots with no node stay null, and update skips them.
			if (nodeIndex != -1) {
				stateQueues[i >> 1] = new StateQueue(this, nodeIndex, animIndex);
				if (animIndex != -1) {
					stateTimes[animIndex] = 0;
				}
			}
		}
	}

	/**
	 * Reads the root table in a fixed order. The atlas size is read before buildCells, which
	 * divides by it. The edge graph is built before start states, which look up node and animation
	 * names.
	 */
	private void parseAnimation(int jsonHandle) {
		nodeIndexByName = new Hashtable();
		animIndexByName = new Hashtable();
		edgeIndex = new Hashtable();
		// root table
		this.atlasWidth = BuffHelper.jsonint(jsonHandle, "AW");
		this.atlasHeight = BuffHelper.jsonint(jsonHandle, "AH");
		this.screenWidth = BuffHelper.jsonint(jsonHandle, "VSX");
		this.screenHeight = BuffHelper.jsonint(jsonHandle, "VSY");

		// shaderParams
		shapeCount = BuffHelper.jsonint(jsonHandle, "VSHNUM");
		int vshparams = BuffHelper.jsonobject(jsonHandle, "VSHPARAMS");
		if (vshparams != 0) {
			int size = BuffHelper.jsonarraysize(vshparams);
			shaderParams = new float[size];
			for (int i = 0; i < size; i++) {
				shaderParams[i] = BuffHelper.jsonarrayfloat(vshparams, i);
			}
		}
		xDistort = BuffHelper.jsonint(jsonHandle, "XDISTORT");
		blendMode = BuffHelper.jsonint(jsonHandle, "BLENDMODE");

		int vertexes = BuffHelper.jsonobject(jsonHandle, "VERTEXES");
		if (vertexes != 0) {
			int vertexSize = BuffHelper.jsonarraysize(vertexes);
			if (vertexSize > 0) {
				vertexBuffers = new FloatBuffer[vertexSize];
				for (int i = 0; i < vertexSize; i++) {
					int index = BuffHelper.jsonarrayitem(vertexes, i);
					// no need to delete index, that's part of json!
					int floatcount = BuffHelper.jsonarraysize(index);
					// A direct buffer in native byte order, the form Android OpenGL vertex calls
					// take.
					vertexBuffers[i] = ByteBuffer.allocateDirect(floatcount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vertexBuffers[i].position(0);
					for (int j = 0; j < floatcount; j++) {
						vertexBuffers[i].put(BuffHelper.jsonarrayfloat(index, j));
					}
				}
			}
		}

		int tex = BuffHelper.jsonobject(jsonHandle, "P");
		buildCells(tex);

		int anim = BuffHelper.jsonobject(jsonHandle, "ANIM");
		int animSize = BuffHelper.jsonarraysize(anim);
		ArrayList animNames = new ArrayList();
		for (int i = 0; i < animSize; i++) {
			int animHandle = BuffHelper.jsonarrayitem(anim, i);
			String name = BuffHelper.jsonname(animHandle);
			animNames.add(name);
		}
		adjacency = new ArrayList();
		List adjacencyPrio = new ArrayList();

		int nodeCount = 0;
		for (int i = 0; i < animNames.size(); i++) {
			String name = (String) animNames.get(i);
			animIndexByName.put(name, i);
			// Without a "priority" entry an edge gets 9; lower values sort earlier in the source's
			// neighbour list.
			int priority = 9;
			int animEntry = BuffHelper.jsonobject(anim, name);
			if (animEntry != 0 && BuffHelper.jsonobject(animEntry, "priority") != 0) {
				priority = BuffHelper.jsonint(animEntry, "priority");
			}

			// A name like "idle2walk" gives nodes "idle" and "walk"; "idle2idle" gives a self
			// loop. Only the first two parts are used.
			String[] split = name.split("2");
			// assumption: 2 means one direction / edge OR loop edge
			for (int splitIndex = 0; splitIndex < 2; splitIndex++) {
				if (!nodeIndexByName.containsKey(split[splitIndex])) {
					nodeIndexByName.put(split[splitIndex], nodeCount);
					adjacency.add(new ArrayList());
					adjacencyPrio.add(new ArrayList());
					nodeCount++;
				}
			}
			int source = ((Integer)nodeIndexByName.get(split[0])).intValue();
			int destination = ((Integer)nodeIndexByName.get(split[1])).intValue();
			int edgeID = source * 65536 + destination;

			edgeIndex.put(edgeID, animIndexByName.get(name));

			// sort with priorities so transition paths are easy to find
			List nodeTable = (List) adjacency.get(source);
			List nodePrioritiesTable = (List) adjacencyPrio.get(source);
			int insertId;
			// Inserts before the first entry with a larger priority, so equal priorities keep
			// their order; inserting 5 into [3, 9] puts it at index 1.
			for (insertId = 0; insertId < nodePrioritiesTable.size(); insertId++) {
				Integer prioEntry = (Integer)nodePrioritiesTable.get(insertId);
				if (priority < prioEntry.intValue()) {
					break;
				}
			}
			nodeTable.add(insertId, destination);
			nodePrioritiesTable.add(insertId, priority);
		}
		adjacencyPrio.clear();

		// Hashtable order is unspecified, so names and indexes go to Lua as parallel arrays
		// instead of being sorted.
		String[] animFnNames = new String[animIndexByName.size()];
		int[] animInts = new int[animIndexByName.size()];
		Enumeration e = animIndexByName.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			animFnNames[i] = key;
			int value = ((Integer)animIndexByName.get(key)).intValue();
			animInts[i] = value;
			i++;
		}

		Enumeration f = nodeIndexByName.keys();
		String[] connections = new String[nodeIndexByName.size()];
		while (f.hasMoreElements()) {
			String key = (String)f.nextElement();
			int value = ((Integer)nodeIndexByName.get(key)).intValue();
			// connections is indexed by node index, so position n holds the name of node n.
			connections[value] = key;
		}
		// passing to main code node connections for loop handling
		luaState.setAnimFnNums(animFnNames, animInts, connections);
		// initialise stateTimes, all anims finish there
		stateTimes = new long[animFnNames.length];
		for (int j = 0; j < animFnNames.length; j++) {
			stateTimes[j] = -1;
		}

		// Sized once here and reset by each findPath call.
		routeTable = new int[adjacency.size()][2];

		// read start states from json
		int startStates = BuffHelper.jsonobject(jsonHandle, "START_STATES");

		loadStartStates(startStates);
	}

	public final void release() {
		if (luaState != null) {
			luaState.close();
			luaState = null;
		}
	}

	/**
	 * Runs the script, routes every requested destination, then advances each queue whose front
	 * animation has finished.
	 */
	public final void update(long frameTime, long nanotime) {
		int j, count;

		if (luaState != null) {
			// call lua script
			luaState.callAnims(stateTimes, layerIds, animCounts, stateFlags, stateKinds, xInputs, yInputs, commandBuffer, modelMatrices, lastFrames, stateTypes, zInputs, frameTime, nanotime);
		}
		for (j = 0; j < 256; j++) {
			if (commandBuffer[j] == -1000) {
				break;
			}
			count = 0;
			int dest = commandBuffer[j];
			// -2 starts a chain: count, then count destinations
			if (dest == -2) {
				count = commandBuffer[j + 1];
				dest = commandBuffer[j + 2];
				// Skips the count and chain entries so the loop's j++ lands after the chain: for
				// [-2, 3, 5, 6, 7], j moves from 0 to 4, then 5.
				if (count > 0) {
					j += count + 1;
				}
			}
			int[] path = null;
			int k;
			// Only the first queue that has a route from its current node to dest gets it.
			for (k = 0; k < stateQueues.length; k++) {
				if (stateQueues[k] == null) {
					continue;
				}
				int state = stateQueues[k].getNextState();
				// here we possibly chain paths if count > 1
				path = findPath(state, dest);
				if (path != null) {
					break;
				}
			}
			if (path != null) {
				stateQueues[k].setPath(path);
				if (count > 1) {
					// multichaining paths
					int prevOffset = 0;
					for (int l = 2; l <= count; l++) {
						// With j = 4 and count 3 this reads indices 3 and 4, the second and third
						// destinations.
						dest = commandBuffer[j - count + l];
						// Offset in ints past the front pair where the next route goes; it grows
						// by each route's length.
						prevOffset += path.length;
						int lastDest = path[path.length - 1];
						path = findPath(lastDest, dest);
						if (path != null) {
							stateQueues[k].appendPath(path, prevOffset);
						} else {
							// The chain ends at a destination it cannot reach.
							break;
						}
					}
				}
			}
		}
		// simulate animation
		for (int k = 0; k < stateQueues.length; k++) {
			StateQueue queue = stateQueues[k];
			if (queue != null && queue.getSize() > 1) {
				// must be at least 2!
				// as first pop hides start state
				int previousEdge = queue.getFrontEdge();
				// Pops when the front has no edge (-1) or its animation time has gone negative;
				// the next edge then starts at time 0.
				if (previousEdge < 0 || stateTimes[previousEdge] < 0) {
					queue.pop();
					int frontEdge = queue.getFrontEdge();
					// only if we move over to new state
					if (frontEdge != -1) {
						stateTimes[frontEdge] = 0;
						if (previousEdge != -1 && frontEdge != -1) {
							// Runs only when both edges are animations.
							luaState.copyTransforms(previousEdge, frontEdge);
						}
					}
				}
			}
		}
	}
}
