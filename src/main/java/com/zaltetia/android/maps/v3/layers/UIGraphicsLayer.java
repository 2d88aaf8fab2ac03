/*
 * A graphics layer for drawing shapes on the map, either by taps or by a finger sketch. A session
 * runs from beginDraw, which records the mode and turns off rotate and tilt gestures (and panning
 * in DRAW_PAINT), to endDraw, which restores them and resets the mode to DRAW_NULL. In the tap
 * modes onSingleTap rebuilds currentGraphic from its previous coordinates plus the tapped point,
 * and may add node markers to paintedGraphics. In DRAW_PAINT a SketchView overlay collects touch
 * pixels and, on finger lift, turns them into a JTS point, line or polygon through the projection
 * built in initConverter. paintedGraphics and currentGraphic together hold everything
 * removeGraphicPainted takes off the layer.
 */
package com.zaltetia.android.maps.v3.layers;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.util.MapViewProjection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoLinearRing;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.graphics.Circle;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.symbol.FillSymbol;
import com.zaltetia.android.maps.v3.symbol.LineSymbol;
import com.zaltetia.android.maps.v3.symbol.MarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleMarkerSymbol;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UIGraphicsLayer 是一个简单的图形编辑图层
 */
public final class UIGraphicsLayer extends GraphicsLayer {
	
	//绘图模式
	public enum MODE {
		/**
		 * No session is active; beginDraw only starts one from this mode, and endDraw always
		 * returns to it.
		 */
		DRAW_NULL,
		DRAW_POINT,
		DRAW_POLYLINE,
		DRAW_POLYGON,
		DRAW_CIRCLE,
		DRAW_ENVELOPE,	
		DRAW_PAINT
	}
	
	//涂鸦界面
	private class SketchView extends View {
		/**
		 * path is the stroke shown on screen, while points keeps the same touches as integer
		 * pixels used to build the geometry.
		 */
		private Path path;
		private ArrayList<Point> points;		
		private GeometryFactory geometryFactory;
		
		public SketchView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);
			
			path = new Path();
			points = new ArrayList<Point>();
			geometryFactory = new GeometryFactory();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// paint belongs to the outer layer and is set in beginDraw from the line symbol's
			// width and color.
			canvas.drawPath(path, paint);
			super.onDraw(canvas);
		}

		public boolean onTouchEvent(MotionEvent event) {		    
			// The method returns true in every mode, so touches that land on the overlay never
			// reach the map view beneath it.
			switch (mode) {
				case DRAW_PAINT:
					handleTouch(event);
					break;
				default:
					break;
			}
			
			invalidate();
			
			return true;
		}
			
		//清除当前路径Path
		public void clear() {		
			path.rewind();
		}
		
		//完成绘制涂鸦
		private void finishSketch() {
			//检查点集合,至少有一个点才继续处理
			if (points.size() <= 0) {
				// Nothing is converted if no touch point was recorded for this stroke.
				return;
			}
			
			//获取涂鸦路径的范围
	    	RectF geomRect = new RectF();
	    	// Bounds must be read before rewind, which empties the path.
	    	path.computeBounds(geomRect, false);
			//还原画布原始内容
	    	path.rewind();
				
	    	int paintType = -1; //0-point，1-line，2-polygon
			if (points.size() == 1) {
				paintType = 0;
			}
			else {
				//测量起始点与终点的距离，如果在50个像素以内且涂鸦范围大于50个像素，则认为是polygon，否则是polyline
				double distance = Math.hypot(points.get(0).x-points.get(points.size()-1).x, points.get(0).y-points.get(points.size()-1).y);
				float xDiff = Math.max(geomRect.width(), geomRect.height());								
				// Example: start (100,100) and end (120,130) lie about 36 px apart; if the
				// stroke's bounding box is 200 px wide this is a polygon, but a scribble inside a
				// 40 px box stays a polyline. Two points under 50 px apart can never span more
				// than 50 px, so the polygon case always has at least three points.
				if ((distance < 50) && xDiff > 50) {
					paintType = 2; //polygon
				}
				else {
					paintType = 1; //polyline
				}
			}
			
			//生成Geometry(JTS)
			String wkt = null;
			switch (paintType) {
				case 0: {
					//POINT
					LatLong mapPoint = converter.fromPixels(points.get(0).x, points.get(0).y);
					// JTS coordinates take x as longitude and y as latitude.
					com.vividsolutions.jts.geom.Point point = geometryFactory.createPoint(new com.vividsolutions.jts.geom.Coordinate(mapPoint.longitude, mapPoint.latitude));
					wkt = point.toText();
					
					// With a positive radius a single touch becomes a Circle using the fill color,
					// line color and line width truncated to int; with radius 0 no graphic is
					// added and only the WKT is reported.
					if (bufferRadius > 0) {
						paintedGraphics.add(new Circle(new GeoPoint(new Coordinate(mapPoint.longitude, mapPoint.latitude)), bufferRadius, fillSymbol.getColor(), lineSymbol.getColor(), (int)lineSymbol.getWidth()));										
					}
				}
				break;
				case 1: {
					//POLYLINE
					int csrIndex = 0;
					com.vividsolutions.jts.geom.Coordinate[] jtsCoordinates = new com.vividsolutions.jts.geom.Coordinate[points.size()]; 
					for (Point graphicPoint : points) {
						LatLong mapPoint = converter.fromPixels(graphicPoint.x, graphicPoint.y);
						jtsCoordinates[csrIndex++] = new com.vividsolutions.jts.geom.Coordinate(mapPoint.longitude, mapPoint.latitude);				
					}						
					com.vividsolutions.jts.geom.LineString lineString = geometryFactory.createLineString(jtsCoordinates);
					wkt = lineString.toText();
					
					//生成绘图图形
					if (bufferRadius > 0) {
						// JTS buffers in coordinate units, which here are degrees of longitude and
						// latitude.
						com.vividsolutions.jts.geom.Geometry bufferGeometry = lineString.buffer(bufferRadius);
						paintedGraphics.add(new Graphic(Geometry.fromJTSGeometry(bufferGeometry), fillSymbol));										
					}	
					paintedGraphics.add(new Graphic(Geometry.fromJTSGeometry(lineString), lineSymbol));										
				}
				break;
				case 2: {
					//POLYGON
					int csrIndex = 0;
					// One extra slot lets the last coordinate repeat the first, closing the ring
					// as JTS requires; five touches give six coordinates. With at least three
					// points this also meets JTS's minimum of four ring coordinates.
					com.vividsolutions.jts.geom.Coordinate[] jtsCoordinates = new com.vividsolutions.jts.geom.Coordinate[points.size()+1]; 
					for (Point graphicPoint : points) {
						LatLong mapPoint = converter.fromPixels(graphicPoint.x, graphicPoint.y);
						jtsCoordinates[csrIndex++] = new com.vividsolutions.jts.geom.Coordinate(mapPoint.longitude, mapPoint.latitude);		
					}
					jtsCoordinates[csrIndex] = jtsCoordinates[0];	//末尾坐标追加首个坐标，使形成封闭Polygon
					com.vividsolutions.jts.geom.Polygon polygon = geometryFactory.createPolygon(jtsCoordinates);
					wkt = polygon.toText();
					
					//生成绘图图形
					paintedGraphics.add(new Graphic(Geometry.fromJTSGeometry(polygon), fillSymbol));
					// The outline is added as a separate line graphic so it uses lineSymbol while
					// the area uses fillSymbol.
					com.vividsolutions.jts.geom.LineString lineRing = polygon.getExteriorRing();
					paintedGraphics.add(new Graphic(Geometry.fromJTSGeometry(lineRing), lineSymbol));
				}
				break;
			}
		
			mapView.getMap().refreshMap();
			if (paintListener != null)
				paintListener.onPaintFinished(wkt, bufferRadius);
			
			//清空点集合
			points.clear();
			
			//重新添加图形
			Graphic[] graphics = new Graphic[paintedGraphics.size()];
			// paintedGraphics was emptied by removeGraphicPainted at this stroke's ACTION_DOWN, so
			// only this stroke's graphics are added here.
			addGraphics(paintedGraphics.toArray(graphics));
		}
		
		private void handleTouch(MotionEvent event) {	
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Each new stroke first removes the graphics of the previous stroke, so at
					// most one sketch result is on the map.
					removeGraphicPainted();
					//规划路径
					path.moveTo(event.getX(), event.getY());
						
					// 添加当前点到一点集合
					points.add(new Point((int) event.getX(), (int) event.getY()));
				}
				break;
				case MotionEvent.ACTION_MOVE:
					//路径追加
					path.lineTo(event.getX(), event.getY());
					
					// 添加当前点到一点集合
					points.add(new Point((int) event.getX(), (int) event.getY()));
					break;
				case MotionEvent.ACTION_UP:					
					// Lifting the finger completes the stroke; each stroke reports to the listener
					// on its own.
					finishSketch();
					break;
				default:
					break;
			}
		}
	}

	//绘图完成监听器
	public interface OnPaintFinishedListener {
		/**
		 * bufferRadius is the layer's value at the moment of the call, whether it comes from a
		 * sketch or from endDraw.
		 */
		public void onPaintFinished(String wkt, double bufferRadius);
	}
		
	//绘图相关变量
	private MapView mapView;
	/**
	 * The shape being built by taps; each tap replaces it with a new Graphic, and endDraw moves it
	 * into paintedGraphics.
	 */
	private Graphic currentGraphic;
	/**
	 * First corner of the envelope, set by the first tap in DRAW_ENVELOPE.
	 */
	private GeoPoint anchorPoint;
	/**
	 * Defaults to 0, in which case sketches get neither a buffer polygon nor a circle.
	 */
	private double bufferRadius;

	//图形符号
	private SimpleLineSymbol lineSymbol;
	private MarkerSymbol markerSymbol;
	private SimpleFillSymbol fillSymbol;
	/**
	 * Only the tap modes in onSingleTap read this flag.
	 */
	private boolean pathNodesVisible = true;
		
	//绘图模式，用于标识绘图模式
	private MODE mode;
	
	//正在绘图的Graphics
	private CopyOnWriteArrayList<Graphic> paintedGraphics;
	/**
	 * Node marker for the envelope's moving corner, swapped on each later tap.
	 */
	private Graphic envelopeGraphic;
	
	//涂鸦视图
	private SketchView sketchView = null;
		
	//画笔
	private Paint paint;	
	
	//绘图完成监听器
	private OnPaintFinishedListener paintListener;
		
	//坐标投影工具
	MapViewProjection converter = null;
	
	//Graphic图层
	public UIGraphicsLayer(MapView mapView) 
	{
		// Spatial reference and extent are passed to the parent as null.
		this(mapView, null, null);
	}
	
	public UIGraphicsLayer(MapView mapView, SpatialReference srs, Envelope extent) {
		super(srs, extent);
				
		mode = MODE.DRAW_NULL;
		
		//创建涂鸦视图
		this.mapView = mapView;
		if (this.mapView != null) {
			sketchView = new SketchView(mapView.getContext());
		}
		
		//创建画笔
		paint = new Paint();
		paint.setAntiAlias(true);
		
		//绘图Graphics
		paintedGraphics = new CopyOnWriteArrayList<Graphic>();
	}
		
	@Override
	protected void initConverter() {
		super.initConverter();
		// fromPixels in SketchView depends on this projection, so the layer must go through
		// LayerAccess.attach before a sketch can finish.
		converter = new MapViewProjection(engine);
	}
	
	//开始绘图
	public void beginDraw(MODE mode)
	{
		if ((mapView == null) || (mapView.getMap() == null))
			return;
		
		// A second beginDraw without endDraw is ignored and the first mode stays.
		if (!this.mode.equals(MODE.DRAW_NULL))
			return;

		// Defaults only fill symbols still null, so symbols set through the setters before
		// beginDraw are kept.
		if (lineSymbol == null)
			lineSymbol = new SimpleLineSymbol(Color.BLACK, 3.0F);
		
		if (fillSymbol == null)
			fillSymbol = new SimpleFillSymbol(Color.BLACK);
		
		if (markerSymbol == null)
			markerSymbol = new SimpleMarkerSymbol(Color.BLACK, 10, SimpleMarkerSymbol.STYLE.SQUARE);
		
		//记录下当前绘图状态
		this.mode = mode;
	
		//禁用地图旋转和倾斜手势
		mapView.getMap().setRotatableByGesture(false);
		mapView.getMap().setTiltableByGesture(false);
		
		switch (mode)
		{
			case DRAW_PAINT:
				if (sketchView != null) {	
					// The stroke paint copies the line symbol at this point; a setLineSymbol call
					// during the session does not change the stroke on screen.
					paint.setStrokeWidth(lineSymbol.getWidth());
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(lineSymbol.getColor());
					
					//清除上次的涂鸦路径
					sketchView.clear();	
					
					//将画布显示在地图上
					mapView.addView(sketchView, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT, 
						TableLayout.LayoutParams.FILL_PARENT));	
				}
				
				//禁用地图平移手势
				mapView.getMap().setPannableByGesture(false);
				break;
			default: 
				break;
		}
	}
	
	//结束绘图
	public void endDraw(boolean clearPaintedGraphics)
	{
		if ((mapView == null) || (mapView.getMap() == null))
			return;
		
		//恢复绘图相关设置
		mapView.getMap().setRotatableByGesture(true);
		mapView.getMap().setTiltableByGesture(true);

		switch (mode)
		{
			case DRAW_POINT:
			case DRAW_POLYLINE:
			case DRAW_POLYGON:
			case DRAW_CIRCLE: 
				// Only these four modes report here; DRAW_PAINT already reported each stroke in
				// finishSketch, and DRAW_ENVELOPE reports nothing on end.
				if ((paintListener != null) && (currentGraphic != null)) {
					String wkt = currentGraphic.toString();					
					paintListener.onPaintFinished(wkt, bufferRadius);
				} 
				break;
			case DRAW_PAINT: 
				if (sketchView != null) {
					mapView.removeView(sketchView);
				}
				
				//恢复地图平移手势
				mapView.getMap().setPannableByGesture(true);
				break;
			default:
				break;
		}

		// Clearing runs first and nulls currentGraphic, so with true no shape is kept by the step
		// below.
		if (clearPaintedGraphics)
			removeGraphicPainted();

		// A kept shape joins the painted graphics, so removeGraphicPainted still removes it and
		// the next session starts a shape of its own.
		if (currentGraphic != null) {
			paintedGraphics.add(currentGraphic);
			currentGraphic = null;
		}
		
		// Returning to DRAW_NULL lets the next beginDraw start a session.
		this.mode = MODE.DRAW_NULL;
	}
	
	//获取绘图模式
	public MODE getMode()
	{
		return mode;
	}
	
	//获取画线工具使用的Symbol
	public LineSymbol getLineSymbol()
	{
		return lineSymbol;
	}
	
	//获取画点工具使用的Symbol
	public MarkerSymbol getMarkerSymbol()
	{
		return markerSymbol;
	}
	
	//获取填充图形使用的Symbol
	public FillSymbol getFillSymbol()
	{
		return fillSymbol;
	}
	
	//移除绘图图形
	public void removeGraphicPainted()
	{
		//清除所有绘图窗口的Graphic
		Graphic[] graphics = new Graphic[paintedGraphics.size()];
		// The removal covers node markers and sketch results alike; currentGraphic is handled
		// separately below because it is not in this list during a session.
		removeGraphic(paintedGraphics.toArray(graphics));
		paintedGraphics.clear();
			
		//同时移除当前绘图的Graphic
		if (currentGraphic != null) {
			removeGraphic(currentGraphic);
			currentGraphic = null;
		}
		
		if (mapView.getMap() != null)
			mapView.getMap().refreshMap();
	}
	
	//自我回收
	@Override
	public void recycle() {	
		super.recycle();
	}
	
	//设置当前绘图窗口完成后的回调监听
	public void setOnPaintFinishedListener(OnPaintFinishedListener listener)
	{
		paintListener = listener;
	}
		
	//设置缓冲区半径
	public void setBufferRadius(double radius)
	{
		this.bufferRadius = radius;
	}
	
	//设置画点符号
	public void setMarkerSymbol(MarkerSymbol symbol)
	{
		this.markerSymbol = symbol;
	}
	
	//设置画线符号
	public void setLineSymbol(SimpleLineSymbol symbol)
	{
		this.lineSymbol = symbol;
	}
	
	//设置填充符号
	public void setFillSymbol(SimpleFillSymbol symbol)
	{
		this.fillSymbol = symbol;
	}

	//显示结点
	public void showPathNodes(boolean visible)
	{
		//只在单击绘图时有效
		this.pathNodesVisible = visible;
	}
	
	//是否显示结点
	public boolean isShowPathNodes()
	{
		return pathNodesVisible;
	}
	
	//处理图层事件
	@Override
	public boolean onSingleTap(GeoPoint screenPoint, PointF point) {
		switch (mode) {
		case DRAW_POINT:
			// Only the latest tapped point is kept as the shape.
			if (currentGraphic != null)
				removeGraphic(currentGraphic);
			currentGraphic = new Graphic(screenPoint, markerSymbol);
			addGraphic(currentGraphic);
			break;
		case DRAW_POLYLINE:				
			Coordinate[] coordinateLine = null;
			if (currentGraphic != null) {
				removeGraphic(currentGraphic);
				
				//追加点
				Geometry geom = currentGraphic.getGeometry();
				Coordinate[] tempCoordinates = geom.getCoordinates();
				if (tempCoordinates != null) {
					coordinateLine = new Coordinate[tempCoordinates.length+1];
					System.arraycopy(tempCoordinates, 0, coordinateLine, 0, tempCoordinates.length);
					coordinateLine[coordinateLine.length-1] = screenPoint.getCoordinate();		
				}
			}	
			else {
				coordinateLine = new Coordinate[1];
				coordinateLine[0] = screenPoint.getCoordinate();		
			}
			GeoLineString geoLineString = new GeoLineString(coordinateLine);			
			currentGraphic = new Graphic(geoLineString, lineSymbol);
			
			//是否显示路径点
			if (this.pathNodesVisible) {
				//添加当前结点
				Graphic nodeGraphic = new Graphic(screenPoint, markerSymbol);
				paintedGraphics.add(nodeGraphic);
				addGraphic(nodeGraphic);
				
				//让当前图形插入到首个结点之前,使结点显示在图形之上
				if (paintedGraphics.size() > 0) {
					int index = indexOfGraphic(paintedGraphics.get(0));
					addGraphic(currentGraphic, index);
				}
				else {
					addGraphic(currentGraphic);
				}
			}
			else {
				addGraphic(currentGraphic);
			}
			
			
			break;
		case DRAW_POLYGON: {
				Coordinate[] coordinatePolygon = null;
				if (currentGraphic != null) {
					removeGraphic(currentGraphic);
					
					//追加点
					Geometry geom = currentGraphic.getGeometry();
					Coordinate[] tempCoordinates = geom.getCoordinates();
					if (tempCoordinates != null) {
						coordinatePolygon = new Coordinate[tempCoordinates.length+1];
						System.arraycopy(tempCoordinates, 0, coordinatePolygon, 0, tempCoordinates.length);
						coordinatePolygon[coordinatePolygon.length-1] = screenPoint.getCoordinate();							
					}
				}	
				else {
					coordinatePolygon = new Coordinate[1];
					coordinatePolygon[0] = screenPoint.getCoordinate();
				}
				
				//不足三个点时按线绘制
				if (coordinatePolygon.length < 3) {
					// geoLineString is the variable declared in the DRAW_POLYLINE case; all cases
					// of a switch share one scope.
					geoLineString = new GeoLineString(coordinatePolygon);
					currentGraphic = new Graphic(geoLineString, lineSymbol);
				}
				else {
					// From the third tap on the shape switches from lineSymbol to a filled
					// polygon; taps A, B, C give the ring {A, B, C}.
					GeoLinearRing geoLinearRing = new GeoLinearRing(coordinatePolygon);
					GeoPolygon geoPolygon = new GeoPolygon(geoLinearRing);
					currentGraphic = new Graphic(geoPolygon, fillSymbol);
				}
				
				//是否显示路径点
				if (pathNodesVisible) {					
					//添加当前结点
					Graphic nodeGraphic = new Graphic(screenPoint, markerSymbol);
					paintedGraphics.add(nodeGraphic);
					addGraphic(nodeGraphic);
					
					//让当前图形插入到首个结点之前,使结点显示在图形之上
					if (paintedGraphics.size() > 0) {
						int index = indexOfGraphic(paintedGraphics.get(0));
						addGraphic(currentGraphic, index);
					}
					else {
						addGraphic(currentGraphic);
					}
				}
				else {
					addGraphic(currentGraphic);
				}
			}
			break;
		case DRAW_CIRCLE: {				
				GeoCircle geoCircle = null;
				if (currentGraphic != null) {
					removeGraphic(currentGraphic);						
					
					//更新半径
					Geometry geom = currentGraphic.getGeometry();
					// While the mode is DRAW_CIRCLE only this case sets currentGraphic, and
					// endDraw clears it between sessions, so it holds a GeoCircle here.
					GeoCircle tempCircle = (GeoCircle)geom;
					if (tempCircle != null) {
						Coordinate tempCoord = tempCircle.getCenter();
						// The center stays at the first tap and each later tap resets the radius
						// to the plane distance in coordinate units: center (10,20) and tap
						// (13,24) give radius 5.
						double radius = tempCoord.distance(screenPoint.getCoordinate());
						geoCircle = new GeoCircle(tempCoord, radius);
					}
					
				}	
				else {
					// The first tap makes a zero radius circle at the tapped point.
					geoCircle = new GeoCircle(screenPoint.getCoordinate(), 0.0);		
					
					//只在第一次单击时添加圆心结点
					if (pathNodesVisible) {
						Graphic nodeGraphic = new Graphic(screenPoint, markerSymbol);
						paintedGraphics.add(nodeGraphic);
						addGraphic(nodeGraphic);
					}
				}
				currentGraphic = new Graphic(geoCircle, fillSymbol);

				//是否显示路径点
				if (pathNodesVisible) {
					//让当前图形插入到首个结点之前,使结点显示在图形之上
					if (paintedGraphics.size() > 0) {
						int index = indexOfGraphic(paintedGraphics.get(0));
						addGraphic(currentGraphic, index);
					}					
					else {
						addGraphic(currentGraphic);
					}
				}
				else {
					addGraphic(currentGraphic);
				}

				break; 
			}
		case DRAW_ENVELOPE: {							
				if (currentGraphic != null) {
					removeGraphic(currentGraphic);
										
					if (pathNodesVisible) {
						//移除上一个角点结点
						paintedGraphics.remove(envelopeGraphic);
						
						removeGraphic(envelopeGraphic);
						
						//追加新的结点并添加到图层对象
						Graphic nodeGraphic = new Graphic(screenPoint, markerSymbol);
						paintedGraphics.add(nodeGraphic);
						addGraphic(nodeGraphic);
						envelopeGraphic = nodeGraphic;
					}
				}	
				else {
					// Later taps move only the opposite corner; the anchor stays for the rest of
					// the session.
					anchorPoint = screenPoint;
										
					if (pathNodesVisible) {
						Graphic nodeGraphic = new Graphic(screenPoint, markerSymbol);
						paintedGraphics.add(nodeGraphic);
						addGraphic(nodeGraphic);
					}
				}	
				
				if (anchorPoint != null) {
					// Corners go anchor, then shared latitude, then tapped point, then shared
					// longitude: anchor (0,0) and tap (4,3) give (0,0), (4,0), (4,3), (0,3). On
					// the first tap all four equal the anchor.
					Coordinate[] coordinates = new Coordinate[4];
					coordinates[0] = anchorPoint.getCoordinate();
					coordinates[1] = new Coordinate(screenPoint.getCoordinate().x, anchorPoint.getCoordinate().y);
					coordinates[2] = screenPoint.getCoordinate();
					coordinates[3] = new Coordinate(anchorPoint.getCoordinate().x, screenPoint.getCoordinate().y);
					
					GeoLinearRing linearRing = new GeoLinearRing(coordinates);
					GeoPolygon geoPolygon = new GeoPolygon(linearRing);
					currentGraphic = new Graphic(geoPolygon, fillSymbol);					

					//是否显示路径点
					if (pathNodesVisible) {
						//让当前图形插入到首个结点之前,使结点显示在图形之上
						if (paintedGraphics.size() > 0) {
							int index = indexOfGraphic(paintedGraphics.get(0));
							addGraphic(currentGraphic, index);
						}					
						else {
							addGraphic(currentGraphic);
						}
					}
					else {
						addGraphic(currentGraphic);
					}
					
					
				}				
			}
			break;
		default:break;
		}
		
		if (mapView.getMap() != null)
			mapView.getMap().refreshMap();
		
		// The parent's handling still runs and its result is returned, whatever mode is active.
		return super.onSingleTap(screenPoint, point);
	}

	@Override
	protected List<Graphic> queryGraphics(double minX, double minY, double maxX, double maxY, double distance) {		
		// Overridden only to delegate to GraphicsLayer, which LayerAccess reaches from the same
		// package.
		return super.queryGraphics(minX, minY, maxX, maxY, distance);
	}	
}
